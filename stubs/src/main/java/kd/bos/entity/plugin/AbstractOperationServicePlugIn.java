/*
 * Host stand-in: the base of an operation's server plug-in. The stand-in's operations
 * (kd.bos.stub.Operations) create the plug-in an entity's metadata names for the operation key
 * ("opPlugins"), hand it the operation's option and call beginOperationTransaction with the
 * records, before the operation itself.
 */
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {

    private OperateOption option;
    private String operationKey;

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }
}
