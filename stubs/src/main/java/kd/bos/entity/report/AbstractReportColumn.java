/*
 * Host stand-in: a column (or column group) of a report list.
 */
package kd.bos.entity.report;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractReportColumn {

    public Map<String, Object> createColumn() {
        return new HashMap<>();
    }
}
