/*
 * Host stand-in: an operation started on a form.
 */
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class FormOperate extends AbstractOperate {

    public FormOperate(String operateKey, OperateOption option) {
        super(operateKey, option);
    }
}
