/*
 * Host stand-in for kd.bos.report.events.FormatShowFilterEvent: asks for the filter summary text.
 */
package kd.bos.report.events;

import java.util.EventObject;

public class FormatShowFilterEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public FormatShowFilterEvent(Object source) {
        super(source);
    }

    private String formatedFilterString;

    public String getFormatedFilterString() {
        return formatedFilterString;
    }
}
