/*
 * Host stand-in: a list of records.
 */
package kd.bos.list;

import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {

    ListSelectedRowCollection getSelectedRows();

    ListSelectedRowCollection getCurrentSelectedRowInfo();

    List<Long> getSelectedMainOrgIds();

    String getBillFormId();

    void refresh();

    void clearSelection();
}
