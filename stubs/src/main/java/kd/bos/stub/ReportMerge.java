/*
 * Stand-in support (not part of the host's API): the host's packaging of a report list. Each
 * column is offered to setSortAndFilter; setMergeColums names the merge columns; every cell is
 * packaged (packageData, in row and column order) and the columns a plug-in puts into a cell's
 * "no merge" keys do not merge that row with the row above. A merge column merges consecutive
 * rows with the same value; the merged spans are printed, grouped by span.
 */
package kd.bos.stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;

final class ReportMerge {

    private ReportMerge() {
    }

    /** Packages the rows and gives the merged spans ("rows 0-3: a,b"). */
    static List<String> apply(List<AbstractReportFormPlugin> plugins, List<AbstractReportColumn> columns,
            DynamicObjectCollection rows) {
        List<ReportColumn> cols = new ArrayList<>();
        for (AbstractReportColumn c : columns) {
            if (c instanceof ReportColumn) {
                cols.add((ReportColumn) c);
            }
        }
        List<SortAndFilterEvent> sorts = new ArrayList<>();
        for (ReportColumn c : cols) {
            sorts.add(new SortAndFilterEvent(c.getFieldKey()));
        }
        List<String> mergeColumns = new ArrayList<>();
        for (AbstractReportFormPlugin p : plugins) {
            p.setSortAndFilter(sorts);
            p.setMergeColums(mergeColumns);
        }
        List<List<String>> noMerge = new ArrayList<>();
        for (DynamicObject row : rows) {
            List<String> keys = new ArrayList<>();
            for (ReportColumn c : cols) {
                Object v = row.getDynamicObjectType().getProperty(c.getFieldKey()) == null ? null : row.get(c.getFieldKey());
                PackageDataEvent e = new PackageDataEvent(c, row, v, keys);
                for (AbstractReportFormPlugin p : plugins) {
                    p.packageData(e);
                }
            }
            noMerge.add(keys);
        }
        Map<String, List<String>> spans = new LinkedHashMap<>();
        for (String c : mergeColumns) {
            if (rows.isEmpty() || rows.get(0).getDynamicObjectType().getProperty(c) == null) {
                continue;
            }
            int start = 0;
            for (int r = 1; r <= rows.size(); r++) {
                boolean merges = r < rows.size() && !noMerge.get(r).contains(c)
                    && Objects.equals(text(rows.get(r).get(c)), text(rows.get(r - 1).get(c)));
                if (!merges) {
                    if (r - 1 > start) {
                        spans.computeIfAbsent("rows " + start + "-" + (r - 1), k -> new ArrayList<>()).add(c);
                    }
                    start = r;
                }
            }
        }
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, List<String>> s : spans.entrySet()) {
            out.add(s.getKey() + ": " + String.join(",", s.getValue()));
        }
        return out;
    }

    private static String text(Object v) {
        return v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : v == null ? "" : v.toString();
    }
}
