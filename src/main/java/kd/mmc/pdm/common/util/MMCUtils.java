package kd.mmc.pdm.common.util;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

/**
 * 通用工具
 */
public class MMCUtils {

    public static boolean isEmptyString(String str) {
        return str == null || str.isEmpty();
    }

    /**
     * A show parameter for the form, opened as the show type says, with the custom parameters
     * and, when given, the close call-back.
     */
    public static FormShowParameter createFormShowParameter(String formId, ShowType showType,
            Map<String, Object> customParams, CloseCallBack closeCallBack) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(showType);
        if (customParams != null) {
            parameter.setCustomParams(customParams);
        }
        if (closeCallBack != null) {
            parameter.setCloseCallBack(closeCallBack);
        }
        return parameter;
    }

    /** The field's value as a string; null when the object is null or has no such field. */
    public static String getDynamicObjectStringData(DynamicObject obj, String key) {
        if (obj == null || !obj.containsProperty(key)) {
            return null;
        }
        Object v = obj.get(key);
        return v == null ? null : v.toString();
    }
}
