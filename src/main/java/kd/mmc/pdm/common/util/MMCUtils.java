package kd.mmc.pdm.common.util;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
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

    public static boolean isEmptyList(List<?> list) {
        return list == null || list.isEmpty();
    }

    public static boolean isEmptyArray(Object[] array) {
        return array == null || array.length == 0;
    }

    /** The value of the object's property; null for no object or a property it lacks. */
    public static Object getDynamicObjectData(DynamicObject obj, String key) {
        if (obj == null || isEmptyString(key) || !obj.containsProperty(key)) {
            return null;
        }
        return obj.get(key);
    }

    public static DynamicObject getDynamicObjectDynamicObjectData(DynamicObject obj, String key) {
        Object value = getDynamicObjectData(obj, key);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public static boolean getDynamicObjectBooleanData(DynamicObject obj, String key) {
        Object value = getDynamicObjectData(obj, key);
        return value != null && obj.getBoolean(key);
    }

    /** The entry field's value in the row (a header field when the key is one); null when absent. */
    public static DynamicObject getDataModelDynamicObjectData(IDataModel model, String key, int row) {
        Object value = model == null ? null : model.getValue(key, row);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public static String getDataModelStringData(IDataModel model, String key) {
        Object value = model == null ? null : model.getValue(key);
        return value == null ? null : value.toString();
    }

    public static Date getDataModelDateData(IDataModel model, String key, int row) {
        Object value = model == null ? null : model.getValue(key, row);
        return value instanceof Date ? (Date) value : null;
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
