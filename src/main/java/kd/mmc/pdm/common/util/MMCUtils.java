package kd.mmc.pdm.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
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

    /** Reads all rows of the data set (which is then used up) into maps keyed by field name. */
    public static List<Map<String, Object>> parseToList(DataSet dataSet) {
        List<Map<String, Object>> rows = new ArrayList<>();
        String[] names = dataSet.getRowMeta().getFieldNames();
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            Map<String, Object> map = new HashMap<>(names.length * 2);
            for (String name : names) {
                map.put(name, row.get(name));
            }
            rows.add(map);
        }
        return rows;
    }

    /**
     * A data set of the rows with exactly the fields of the row meta: a missing value is null, and
     * a value is converted to the field's type (for example a JSON integer to Long).
     */
    public static DataSet parseToDataSet(Object source, List<Map<String, Object>> rows, RowMeta rowMeta) {
        String name = source instanceof Class ? ((Class<?>) source).getName() : String.valueOf(source.getClass().getName());
        DataSetBuilder builder = Algo.create(name).createDataSetBuilder(rowMeta);
        Field[] fields = rowMeta.getFields();
        for (Map<String, Object> map : rows) {
            Object[] values = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                values[i] = convert(map.get(fields[i].getAlias()), fields[i].getType());
            }
            builder.append(values);
        }
        return builder.build();
    }

    private static Object convert(Object v, Class<?> type) {
        if (v == null || type == null || type.isInstance(v)) {
            return v;
        }
        String s = v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString().trim();
        if (Long.class.equals(type)) {
            return v instanceof Number ? ((Number) v).longValue() : s.isEmpty() ? null : new BigDecimal(s).longValue();
        }
        if (Integer.class.equals(type)) {
            return v instanceof Number ? ((Number) v).intValue() : s.isEmpty() ? null : new BigDecimal(s).intValue();
        }
        if (BigDecimal.class.equals(type)) {
            return s.isEmpty() ? null : new BigDecimal(s);
        }
        if (Boolean.class.equals(type)) {
            return "1".equals(s) || "true".equalsIgnoreCase(s);
        }
        if (String.class.equals(type)) {
            return s;
        }
        if (Date.class.equals(type) && v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        return v;
    }

    /** a × b; null counts as 0. */
    public static BigDecimal multiply(BigDecimal a, BigDecimal b) {
        return nvl(a).multiply(nvl(b));
    }

    /** a ÷ b (10 decimals, trailing zeros removed); 0 when b is 0 or null. */
    public static BigDecimal divide(BigDecimal a, BigDecimal b) {
        if (b == null || b.signum() == 0) {
            return BigDecimal.ZERO;
        }
        return nvl(a).divide(b, 10, RoundingMode.HALF_UP).stripTrailingZeros();
    }

    /** a × b ÷ c. */
    public static BigDecimal multiplyAndDivide(BigDecimal a, BigDecimal b, BigDecimal c) {
        return divide(multiply(a, b), c);
    }

    private static BigDecimal nvl(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }
}
