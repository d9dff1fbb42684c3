/*
 * Host stand-in for kd.bos.entity.report.AbstractReportTreeDataPlugin: gives the nodes of a report's
 * left-hand tree; a click on a node searches the report list with the node's id.
 */
package kd.bos.entity.report;

import java.util.List;

import kd.bos.entity.tree.TreeNode;

public abstract class AbstractReportTreeDataPlugin {

    public abstract List<TreeNode> query(ReportQueryParam queryParam, String paramString) throws Throwable;
}
