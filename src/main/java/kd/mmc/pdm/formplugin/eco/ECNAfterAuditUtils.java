package kd.mmc.pdm.formplugin.eco;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.mmc.pdm.common.util.MMCUtils;

/**
 * 审核后处理：界面主动显示变更例外校验
 */
public class ECNAfterAuditUtils {

    /**
     * After an audit, shows the change-exception messages that the audit's result carries (its
     * message); a result without one shows nothing.
     */
    public static void throwMsg(AfterDoOperationEventArgs event, IFormView view) {
        OperationResult result = event.getOperationResult();
        if (result == null || view == null) {
            return;
        }
        String msg = result.getMessage();
        if (!MMCUtils.isEmptyString(msg)) {
            view.showMessage(msg);
        }
    }
}
