/*
 * Host stand-in: the result of an operation: success, the records it succeeded on and the
 * error or validation messages.
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> errors = new ArrayList<>();
    private String message;

    public boolean isSuccess() {
        return errors.isEmpty();
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    public void addError(Object pk, String text) {
        errors.add(new IOperateInfo() {
            @Override
            public String getMessage() {
                return text;
            }

            @Override
            public Object getPkValue() {
                return pk;
            }
        });
    }

    public String getMessage() {
        if (message == null && !errors.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (IOperateInfo i : errors) {
                sb.append(sb.length() > 0 ? "\n" : "").append(i.getMessage());
            }
            return sb.toString();
        }
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
