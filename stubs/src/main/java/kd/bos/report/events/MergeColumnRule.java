/*
 * Host stand-in: an export merge rule: cells of the merge columns merge over rows whose group
 * columns hold the same values.
 */
package kd.bos.report.events;

import java.util.List;

public class MergeColumnRule {

    private final List<String> groupColumns;
    private final List<String> mergeColumns;

    public MergeColumnRule(List<String> groupColumns, List<String> mergeColumns) {
        this.groupColumns = groupColumns;
        this.mergeColumns = mergeColumns;
    }

    public List<String> getGroupColumns() {
        return groupColumns;
    }

    public List<String> getMergeColumns() {
        return mergeColumns;
    }

    @Override
    public String toString() {
        return "group " + groupColumns + " merge " + mergeColumns;
    }
}
