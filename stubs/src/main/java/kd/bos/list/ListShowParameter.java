/*
 * Host stand-in: the show parameter of a list or lookup (by default it lists approved data only).
 */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.orm.query.QFilter;

public class ListShowParameter extends BaseShowParameter {

    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private final List<QFilter> customQFilters = new ArrayList<>();
    private String billFormId;
    private boolean multiSelect;
    private boolean lookUp;
    private boolean showApproved = true;
    private String selectedEntity;
    private ListSelectedRowCollection selectedRows;

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter p) {
        this.listFilterParameter = p;
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public String getBillFormId() {
        return billFormId;
    }

    /** A list shown with only its bill form id shows that bill's list. */
    @Override
    public String getFormId() {
        return super.getFormId() != null ? super.getFormId() : billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public void setShowApproved(boolean showApproved) {
        this.showApproved = showApproved;
    }

    public boolean isShowApproved() {
        return showApproved;
    }

    public void setSelectedEntity(String selectedEntity) {
        this.selectedEntity = selectedEntity;
    }

    public String getSelectedEntity() {
        return selectedEntity;
    }

    public void setListSelectedRowCollection(ListSelectedRowCollection rows) {
        this.selectedRows = rows;
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return selectedRows;
    }

    /** All the filters of the lookup: the list filter's, its single filter and custom ones. */
    public List<QFilter> allFilters() {
        List<QFilter> out = new ArrayList<>(listFilterParameter.getQFilters());
        if (listFilterParameter.getFilter() != null) {
            out.add(listFilterParameter.getFilter());
        }
        out.addAll(customQFilters);
        return out;
    }
}
