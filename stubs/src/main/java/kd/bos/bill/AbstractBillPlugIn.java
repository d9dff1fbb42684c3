/*
 * Host stand-in: the base of bill and base data form plug-ins.
 */
package kd.bos.bill;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBillPlugIn extends AbstractFormPlugin {

    public void afterLoadData(EventObject e) {
    }

    public void afterCopyData(EventObject e) {
    }
}
