package kd.mmc.pdm.formplugin.mftbom.bomsearch.batch;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.pdm.business.mftbom.bomsearch.batch.BomBatchSearchImpl;
import kd.mmc.pdm.common.util.MMCUtils;
import kd.mpscmm.msplan.reportext.ReportExtBaseQueryPlugin;

/**
 * BOM批量正反查报表取数基类：把每行查询的结果（BomBatchSearchImpl 的 JSON）转成 DataSet，对齐列后合并，
 * 设置组织字段并按 getRenamField 改名。
 * <p>
 * Every row's set gets the columns of its query row: rootmaterialid, rootconfigcode,
 * rootfeaturetype and rootwbs (the ids of the row's material, configured code, feature type and
 * WBS, where the grid has them).
 */
public class BomBatchSearchReportPlugin extends ReportExtBaseQueryPlugin {

    private static final Log logger = LogFactory.getLog(BomBatchSearchReportPlugin.class);

    /** Query row field → column that names it in the result. */
    private static final String[][] ROOT_FIELDS = {{"querymaterial", "rootmaterialid"},
        {"queryconfigurecode", "rootconfigcode"}, {"queryfeaturetype", "rootfeaturetype"}, {"querybomwbs", "rootwbs"}};

    private static final Map<String, Class<?>> TYPES = new HashMap<>(16);

    static {
        for (Class<?> c : new Class<?>[] {String.class, Long.class, Integer.class, BigDecimal.class, Boolean.class,
            Date.class, Object.class}) {
            TYPES.put(c.getSimpleName(), c);
        }
    }

    @Override
    public DataSet doQuery(ReportQueryParam param, Object selectedObj) throws Throwable {
        return super.doQuery(param, selectedObj);
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        return super.getColumns(columns);
    }

    /** n different keys, one for each query row. */
    public long[] genUUIds(int n) {
        long[] ids = new long[n];
        for (int i = 0; i < n; i++) {
            ids[i] = UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE;
        }
        return ids;
    }

    /** A row's result kept by the batch computation under the key, or null. */
    public JSONObject getResultJsonObject(String key) {
        return BomBatchSearchImpl.getCacheResult(key);
    }

    /**
     * The set of one row's result. A failed or empty result adds the row message and the reason to
     * errorSb. The first set found becomes the main set; later ones go to nextDatas.
     */
    public DataSet buildDataSet(JSONObject result, StringBuilder errorSb, List<DataSet> nextDatas, DynamicObject queryRow,
            DataSet dataSet, String rowMsg) {
        if (result == null) {
            errorSb.append(rowMsg).append(ResManager.loadKDString("未获取到计算结果。", "BomBatchSearchReportPlugin_0",
                "mmc-pdm-formplugin")).append("\r\n");
            return dataSet;
        }
        if (!result.getBooleanValue("success")) {
            errorSb.append(rowMsg).append(result.getString("message")).append("\r\n");
            return dataSet;
        }
        JSONArray rows = result.getJSONArray("rows");
        if (rows == null || rows.isEmpty()) {
            errorSb.append(rowMsg).append(ResManager.loadKDString("未查询到BOM数据。", "BomBatchSearchReportPlugin_1",
                "mmc-pdm-formplugin")).append("\r\n");
            return dataSet;
        }
        List<Field> fields = new ArrayList<>();
        for (Object f : result.getJSONArray("fields")) {
            Map<?, ?> field = (Map<?, ?>) f;
            Class<?> type = TYPES.get(String.valueOf(field.get("type")));
            fields.add(new Field(String.valueOf(field.get("name")), type == null ? Object.class : type));
        }
        Map<String, Object> root = new LinkedHashMap<>(8);
        for (String[] rootField : ROOT_FIELDS) {
            if (queryRow.getDynamicObjectType().getProperty(rootField[0]) != null) {
                DynamicObject value = queryRow.getDynamicObject(rootField[0]);
                root.put(rootField[1], value == null ? 0L : value.getPkValue());
                fields.add(new Field(rootField[1], Long.class));
            }
        }
        List<Map<String, Object>> list = new ArrayList<>(rows.size());
        for (Object r : rows) {
            @SuppressWarnings("unchecked")
            Map<String, Object> row = new HashMap<>((Map<String, Object>) r);
            row.putAll(root);
            list.add(row);
        }
        DataSet rowSet = MMCUtils.parseToDataSet(this, list, new RowMeta(fields.toArray(new Field[0])));
        if (dataSet == null) {
            return rowSet;
        }
        nextDatas.add(rowSet);
        return dataSet;
    }

    /**
     * Gives the main set and every set of the list the same columns in the same order (the main
     * set's, then those only the others have), so that they can be unioned; the list's sets are
     * replaced by their aligned ones.
     */
    public DataSet mergeDataSetField(DataSet dataSet, List<DataSet> nextDatas) {
        Map<String, Field> all = new LinkedHashMap<>();
        for (Field f : dataSet.getRowMeta().getFields()) {
            all.put(f.getAlias(), f);
        }
        for (DataSet next : nextDatas) {
            for (Field f : next.getRowMeta().getFields()) {
                all.putIfAbsent(f.getAlias(), f);
            }
        }
        RowMeta rowMeta = new RowMeta(all.values().toArray(new Field[0]));
        for (int i = 0; i < nextDatas.size(); i++) {
            nextDatas.set(i, MMCUtils.parseToDataSet(this, MMCUtils.parseToList(nextDatas.get(i)), rowMeta));
        }
        return MMCUtils.parseToDataSet(this, MMCUtils.parseToList(dataSet), rowMeta);
    }

    public void closeNextDatas(List<DataSet> nextDatas) {
        if (nextDatas == null) {
            return;
        }
        for (DataSet next : nextDatas) {
            try {
                next.close();
            } catch (Exception e) {
                logger.error("BomBatchSearchReportPlugin.closeNextDatas", e);
            }
        }
    }

    /** Every row's org (createorg) is the query org. */
    public DataSet dealOrgField(DataSet dataSet, long orgId) {
        List<Field> fields = new ArrayList<>();
        for (Field f : dataSet.getRowMeta().getFields()) {
            if (!"createorg".equals(f.getAlias())) {
                fields.add(f);
            }
        }
        fields.add(new Field("createorg", Long.class));
        List<Map<String, Object>> rows = MMCUtils.parseToList(dataSet);
        for (Map<String, Object> row : rows) {
            row.put("createorg", orgId);
        }
        return MMCUtils.parseToDataSet(this, rows, new RowMeta(fields.toArray(new Field[0])));
    }

    /** Renames the fields of getRenamField that the set has. */
    public DataSet renameField(DataSet dataSet) {
        Map<String, String> renames = getRenamField();
        Field[] fields = dataSet.getRowMeta().getFields();
        Field[] renamed = new Field[fields.length];
        boolean changed = false;
        for (int i = 0; i < fields.length; i++) {
            String to = renames.get(fields[i].getAlias());
            changed |= to != null;
            renamed[i] = to == null ? fields[i] : new Field(to, fields[i].getType());
        }
        if (!changed) {
            return dataSet;
        }
        List<Map<String, Object>> rows = MMCUtils.parseToList(dataSet);
        for (Map<String, Object> row : rows) {
            for (Map.Entry<String, String> rename : renames.entrySet()) {
                if (row.containsKey(rename.getKey())) {
                    row.put(rename.getValue(), row.remove(rename.getKey()));
                }
            }
        }
        return MMCUtils.parseToDataSet(this, rows, new RowMeta(renamed));
    }

    /** Original field name → report field name. */
    public Map<String, String> getRenamField() {
        return new HashMap<>(0);
    }
}
