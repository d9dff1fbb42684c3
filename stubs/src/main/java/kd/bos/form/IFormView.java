/*
 * Host stand-in: a shown form, as its plug-ins see it.
 */
package kd.bos.form;

import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {

    IDataModel getModel();

    IPageCache getPageCache();

    <T extends Control> T getControl(String key);

    FormShowParameter getFormShowParameter();

    String getPageId();

    String getEntityId();

    String getFormId();

    IFormView getParentView();

    IFormView getView(String pageId);

    void showForm(FormShowParameter parameter);

    void returnDataToParent(Object data);

    void close();

    void sendFormAction(IFormView view);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void setVisible(Boolean visible, String... keys);

    void setStatus(OperationStatus status);

    OperationStatus getStatus();

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    void showTipNotification(String msg);

    void showTipNotification(String msg, Integer delay);

    void showErrorNotification(String msg);

    void showSuccessNotification(String msg);

    void showSuccessNotification(String msg, Integer delay);

    void showMessage(String msg);

    void showMessage(String msg, String detail, MessageTypes type);

    void showErrorMessage(String msg, String title);

    void showOperationResult(OperationResult result);

    void showOperationResult(OperationResult result, String title);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> buttons);

    void showLoading(LocaleString text);

    void hideLoading();

    void invokeOperation(String operationKey);

    void invokeOperation(String operationKey, kd.bos.dataentity.OperateOption option);

    void download(String url);

    void activate();
}
