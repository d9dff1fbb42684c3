/*
 * Host stand-in: builders of show parameters. A list form of the bill form given, opened modal
 * (single or multiple selection; the F7 style and "show approved only" in the long form).
 */
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect) {
        return createShowListForm(formId, isMultiSelect, 0, true);
    }

    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect, int f7Style,
            boolean isShowApproved) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId(formId);
        p.setBillFormId(formId);
        p.setMultiSelect(isMultiSelect);
        p.setShowApproved(isShowApproved);
        p.getOpenStyle().setShowType(ShowType.Modal);
        return p;
    }
}
