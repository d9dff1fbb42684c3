/*
 * Host stand-in: stores whole records.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Operations;
import kd.bos.stub.Store;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objs) {
        Object[] pks = new Object[objs.length];
        for (int i = 0; i < objs.length; i++) {
            Store.save(objs[i]);
            pks[i] = objs[i].getPkValue();
        }
        return pks;
    }

    public static void update(DynamicObject obj) {
        Store.save(obj);
    }

    public static void update(DynamicObject[] objs) {
        save(objs);
    }

    public static OperationResult saveOperate(String entity, DynamicObject[] objs, OperateOption option) {
        return Operations.execute("save", entity, objs, option);
    }
}
