/*
 * Stand-in of the sibling module kd.bd.mpdm: BOM entry look-ups for the replacement plan update.
 */
package kd.bd.mpdm.common.bombasedata;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ReplaceUpdateBomUtils {

    /** One row per BOM entry: entryid, bomid, entrymaterialid, entryseq, entryinvaliddate, entryisjumplevel, entryreplaceplan. */
    public static DynamicObjectCollection queryBomEntryById(Set<Long> entryIds) {
        return QueryServiceHelper.query("pdm_mftbom",
            "entry.id entryid, id bomid, entry.entrymaterialid entrymaterialid, entry.seq entryseq,"
                + " entry.entryinvaliddate entryinvaliddate, entry.entryisjumplevel entryisjumplevel,"
                + " entry.entryreplaceplan entryreplaceplan",
            new QFilter[] {new QFilter("entry.id", "in", entryIds)});
    }
}
