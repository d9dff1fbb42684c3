/*
 * Host stand-in: a list's filter panel is being built.
 */
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs {

    private final FilterContainerInitEvent event = new FilterContainerInitEvent();

    public FilterContainerInitEvent getFilterContainerInitEvent() {
        return event;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return event.getCommonFilterColumns();
    }

    public static class FilterContainerInitEvent {

        private final List<FilterColumn> columns = new ArrayList<>();

        public List<FilterColumn> getCommonFilterColumns() {
            return columns;
        }
    }
}
