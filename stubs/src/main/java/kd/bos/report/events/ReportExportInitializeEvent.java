/*
 * Host stand-in: the start of a report export; plug-ins give the export's merge rules.
 */
package kd.bos.report.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

public class ReportExportInitializeEvent extends EventObject {

    private static final long serialVersionUID = 1L;
    private List<MergeColumnRule> mergeColumnRules = new ArrayList<>();

    public ReportExportInitializeEvent(Object source) {
        super(source);
    }

    public List<MergeColumnRule> getMergeColumnRules() {
        return mergeColumnRules;
    }

    public void setMergeColumnRules(List<MergeColumnRule> rules) {
        this.mergeColumnRules = rules;
    }
}
