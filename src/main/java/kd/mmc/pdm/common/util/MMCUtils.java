package kd.mmc.pdm.common.util;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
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

    /**
     * 将行数据（字段名-值）按行结构构建为内存结果集：只取行结构中的字段，缺少的字段为空，
     * 值转换为字段的类型（如 JSON 的整数转为 Long，字符串 "1" 转为整数字段的 1）
     *
     * @param source  调用方（插件实例或类），作为算法键
     * @param rows    行数据
     * @param rowMeta 行结构
     * @return 结果集
     */
    public static DataSet parseToDataSet(Object source, List<Map<String, Object>> rows, RowMeta rowMeta) {
        Class<?> cls = source instanceof Class ? (Class<?>) source : source.getClass();
        DataSetBuilder builder = Algo.create(cls.getName()).createDataSetBuilder(rowMeta);
        Field[] fields = rowMeta.getFields();
        for (Map<String, Object> row : rows) {
            Object[] values = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                values[i] = toFieldType(row.get(fields[i].getAlias()), fields[i].getType());
            }
            builder.append(values);
        }
        return builder.build();
    }

    private static Object toFieldType(Object value, Class<?> type) {
        if (value == null || type == null || type.isInstance(value)) {
            return value;
        }
        String text = value.toString().trim();
        if (type == String.class) {
            return value.toString();
        }
        if (text.isEmpty()) {
            return null;
        }
        if (type == Long.class) {
            return new BigDecimal(text).longValue();
        }
        if (type == Integer.class) {
            return new BigDecimal(text).intValue();
        }
        if (type == BigDecimal.class) {
            return new BigDecimal(text);
        }
        if (type == Boolean.class) {
            return "1".equals(text) || "true".equalsIgnoreCase(text);
        }
        return value;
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
