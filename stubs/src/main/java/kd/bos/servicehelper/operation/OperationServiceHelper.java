/*
 * Host stand-in: runs an operation on stored records (pks) or on given records.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Operations;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String op, String entity, Object[] targets, OperateOption option) {
        return Operations.execute(op, entity, targets, option);
    }

    public static OperationResult executeOperate(String op, String entity, Object[] targets) {
        return Operations.execute(op, entity, targets, OperateOption.create());
    }
}
