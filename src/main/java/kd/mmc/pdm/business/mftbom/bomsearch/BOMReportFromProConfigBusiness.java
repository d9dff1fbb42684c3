package kd.mmc.pdm.business.mftbom.bomsearch;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.mmc.pdm.common.util.MMCUtils;

/**
 * 配置清单转报表行：turns the result of ProductConifgListBusiness.getProdConfigListByFeature
 * (JSON layout in that class's comment) into rows of the forward search's layout (the row meta
 * given, column names with the suffix given): the super BOM's header columns (id, number, type,
 * tmpver; id and number are added to a row meta without them), the configured material as
 * productMaterialId, the configuration code as configCode and entryConfigCode when asked for, levels as
 * "1", "--2", "----3"…, tmpver the super BOM's version, every row a material row that is no
 * replacement (entryisreplace false) and of no feature type (featuretype 0), as the forward search gives them.
 */
public class BOMReportFromProConfigBusiness {

    private final String no;
    private DataSet firstDataSet;

    public BOMReportFromProConfigBusiness(String no) {
        this.no = no == null ? "" : no;
    }

    public DataSet parseToDataSetFromJson(RowMeta rowMeta, JSONObject result, long configCodeId,
            boolean configCodeOnEntries) {
        List<Map<String, Object>> rows = new ArrayList<>();
        List<Map<String, Object>> first = new ArrayList<>();
        JSONArray configs = result == null ? null : result.getJSONArray("configs");
        for (int i = 0; configs != null && i < configs.size(); i++) {
            JSONObject config = configs.getJSONObject(i);
            JSONArray list = config.getJSONArray("rows");
            for (int k = 0; list != null && k < list.size(); k++) {
                JSONObject r = list.getJSONObject(k);
                int level = r.getIntValue("level");
                Map<String, Object> row = new HashMap<>(64);
                for (String key : r.keySet()) {
                    row.put(key + no, r.get(key));
                }
                StringBuilder levelText = new StringBuilder();
                for (int l = 1; l < level; l++) {
                    levelText.append("--");
                }
                row.put("level", levelText.append(level).toString());
                row.put("id" + no, config.getLong("bomId"));
                row.put("number" + no, config.getString("number"));
                row.put("type" + no, config.getLong("type"));
                row.put("tmpver" + no, config.getLong("bomVer"));
                row.put("configCode" + no, configCodeId);
                row.put("entryConfigCode" + no, configCodeOnEntries ? configCodeId : 0L);
                row.put("entry_Id" + no, r.getLong("superbomentryid"));
                row.put("entryId" + no, "-" + r.getLong("superbomentryid"));
                row.put("copentrytype" + no, "material");
                row.put("convertrate" + no, BigDecimal.ONE);
                row.put("productMaterialId" + no, config.getLong("materialId"));
                row.put("entryisreplace" + no, Boolean.FALSE);
                row.put("featuretype" + no, 0L);
                rows.add(row);
                if (level == 1) {
                    first.add(row);
                }
            }
        }
        List<Field> fields = new ArrayList<>(Arrays.asList(rowMeta.getFields()));
        if (rowMeta.getFieldIndex("id" + no, false) < 0) {
            fields.add(new Field("id" + no, Long.class));
        }
        if (rowMeta.getFieldIndex("number" + no, false) < 0) {
            fields.add(new Field("number" + no, String.class));
        }
        rowMeta = new RowMeta(fields.toArray(new Field[0]));
        firstDataSet = MMCUtils.parseToDataSet(this, first, rowMeta);
        return MMCUtils.parseToDataSet(this, rows, rowMeta);
    }

    /** The first-level rows of the last parse. */
    public DataSet getFirstDataSet() {
        return firstDataSet;
    }
}
