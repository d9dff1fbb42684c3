/*
 * Holds the fixed list of query aliases of the substitute-material entry in the replace-plan user
 * report and hands it out; the first alias, repmaterentryid, carries the entry id.
 */
package kd.mmc.pdm.common.util.replaceplan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 替代计划用户报表工具
 */
public class ReplacePlanReportUtils {

    /**
     * 可替代物料分录字段（报表查询别名），repmaterentryid 为分录id
     */
    private static final List<String> REPMATERENTRY_FIELDS = Collections.unmodifiableList(new ArrayList<>(Arrays.asList(
            "repmaterentryid", "repmaterentryseq", "reppriority", "repmaterial", "repmaternumber", "repmatername",
            "repmodelnum", "repauxpty", "repbomversion", "isrep", "repunit", "repqtytype", "repmole", "repdeno",
            "repeffectdate", "repinvaliddate", "repuseratio", "repfixscrap", "repscraprate", "repreplaceratio")));

    /**
     * No instances: every member is static.
     */
    private ReplacePlanReportUtils() {
    }

    /**
     * 替代计划用户报表中可替代物料分录的字段
     *
     * @return 字段别名
     */
    public static List<String> getRepmaterentryFields() {
        // The same unmodifiable list on each call, so a caller that tries to add or remove an
        // alias gets UnsupportedOperationException.
        return REPMATERENTRY_FIELDS;
    }
}
