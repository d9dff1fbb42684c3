package kd.mmc.pdm.business.proconfig.proconfiglist;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.common.util.MMCUtils;

/**
 * 产品配置清单：按配置代码取配置后的BOM清单。
 * <p>
 * A configuration code stands for the saved product configuration (pdm_productconfigure,
 * masterconfigcode = the code): the component rows chosen from the super BOM (treeentryentity,
 * checkbox on, every parent row chosen too) with their quantities. They are exploded by the
 * rules of the forward search: entries valid on searchTime, no deeper than levelCount (unless
 * the super BOM entry is a jump level and jumplevelExpand is on), nothing below a purchased part
 * (attribute 10040) unless purchaseExpand, quantities from num (the demand count) down the levels.
 * For a matId below the configured material (a tree node), the rows under the first chosen row
 * of that material are listed, from level 1 and with num as that row's quantity.
 * <p>
 * Params JSON: searchTime, configCodeList, org, matId, bomVer, replaceNo, wbs, num, levelCount,
 * purchaseExpand, jumplevelExpand (isNeedProRoute, model, isTopQuery are accepted and unused).
 * Result JSON: {"success": true, "configs": [{"configCodeId", "bomId", "number", "type",
 * "materialId", "bomVer", "rows": [{"level" (1 = first), "bomlevel" ("1-2"), "entrySeq",
 * "materialId" (the material the row is a component of), "bomVer", "superbomentryid",
 * "entrymaterialId", "entryunit", "entryversion", "entryauxproperty", "entryqtytype",
 * "entryqtynumerator", "entryqtydenominator", "entryvaliddate", "entryinvaliddate",
 * "entrymaterialattr", "commonused", "pcommonused", "randomId", "longnumber"}]}]}.
 * A code without a saved configuration gives no config; one without chosen rows no rows.
 */
public class ProductConifgListBusiness {

    private static final ProductConifgListBusiness INSTANCE = new ProductConifgListBusiness();

    public static ProductConifgListBusiness getInstance() {
        return INSTANCE;
    }

    public JSONObject getProdConfigListByFeature(String paramsJson) {
        JSONObject params = JSONObject.parseObject(paramsJson);
        Date date = params.getDate("searchTime");
        BigDecimal num = params.getBigDecimal("num") == null ? BigDecimal.ONE : params.getBigDecimal("num");
        int levelCount = params.getIntValue("levelCount") <= 0 ? 30 : params.getIntValue("levelCount");
        boolean purchaseExpand = !Boolean.FALSE.equals(params.getBoolean("purchaseExpand"));
        boolean jumpExpand = Boolean.TRUE.equals(params.getBoolean("jumplevelExpand"));
        JSONArray configs = new JSONArray();
        JSONArray codes = params.getJSONArray("configCodeList");
        for (int i = 0; codes != null && i < codes.size(); i++) {
            long codeId = codes.getLongValue(i);
            DynamicObject config = QueryServiceHelper.queryOne("pdm_productconfigure",
                "id,materielno,superbom,superbom.number bomnumber,superbom.type bomtype,superbom.version bomver",
                new QFilter[] {new QFilter("masterconfigcode", "=", codeId)});
            if (config == null) {
                continue;
            }
            JSONObject one = new JSONObject();
            one.put("configCodeId", codeId);
            one.put("bomId", config.getLong("superbom"));
            one.put("number", config.getString("bomnumber"));
            one.put("type", config.getLong("bomtype"));
            one.put("materialId", config.getLong("materielno"));
            one.put("bomVer", config.getLong("bomver"));
            one.put("rows", rows(config, params.getLongValue("matId"), date, num, levelCount, purchaseExpand, jumpExpand));
            configs.add(one);
        }
        JSONObject ret = new JSONObject();
        ret.put("success", true);
        ret.put("configs", configs);
        return ret;
    }

    private JSONArray rows(DynamicObject config, long matId, Date date, BigDecimal num, int levelCount,
            boolean purchaseExpand, boolean jumpExpand) {
        String select = "treeentryentity.id rowid,treeentryentity.pid pid,treeentryentity.entryseq entryseq,"
            + "treeentryentity.checkbox checkbox,treeentryentity.entrymaterial entrymaterial,"
            + "treeentryentity.entryunit entryunit,treeentryentity.entryversion entryversion,"
            + "treeentryentity.entryauxproperty entryauxproperty,treeentryentity.entryqtytype entryqtytype,"
            + "treeentryentity.entryqtynumerator entryqtynumerator,"
            + "treeentryentity.entryqtydenominator entryqtydenominator,"
            + "treeentryentity.entryvaliddate entryvaliddate,treeentryentity.entryinvaliddate entryinvaliddate,"
            + "treeentryentity.superbomentryid superbomentryid";
        // the chosen rows, under their parent rows
        Map<Long, List<DynamicObject>> chosenUnder = new HashMap<>();
        Set<Long> superEntryIds = new HashSet<>();
        for (DynamicObject r : QueryServiceHelper.query("pdm_productconfigure", select,
                new QFilter[] {new QFilter("id", "=", config.getLong("id"))})) {
            if (r.getLong("rowid") != 0L && r.getBoolean("checkbox")) {
                chosenUnder.computeIfAbsent(r.getLong("pid"), k -> new ArrayList<>()).add(r);
                superEntryIds.add(r.getLong("superbomentryid"));
            }
        }
        Map<Long, DynamicObject> superEntries = new HashMap<>();
        for (DynamicObject e : QueryServiceHelper.query("pdm_mftbom",
                "entry.id entryid,entry.entrymaterialattr attr,entry.entryisjumplevel jump",
                new QFilter[] {new QFilter("entry.id", "in", superEntryIds)})) {
            superEntries.put(e.getLong("entryid"), e);
        }
        JSONArray out = new JSONArray();
        long top = config.getLong("materielno");
        if (matId == 0L || matId == top) {
            JSONObject root = new JSONObject();
            root.put("entrymaterialId", top);
            root.put("entryversion", config.getLong("bomver"));
            root.put("commonused", num);
            walk(out, chosenUnder, 0L, root, 1, superEntries, date, levelCount, purchaseExpand, jumpExpand);
            return out;
        }
        // a node below the top: the chosen rows under the first chosen row of that material
        List<DynamicObject> reached = new ArrayList<>(chosenUnder.getOrDefault(0L, new ArrayList<>()));
        for (int i = 0; i < reached.size(); i++) {
            DynamicObject r = reached.get(i);
            if (r.getLong("entrymaterial") == matId) {
                JSONObject root = new JSONObject();
                root.put("entrymaterialId", matId);
                root.put("entryversion", r.getLong("entryversion"));
                root.put("commonused", num);
                walk(out, chosenUnder, r.getLong("rowid"), root, 1, superEntries, date, levelCount, purchaseExpand,
                    jumpExpand);
                return out;
            }
            reached.addAll(chosenUnder.getOrDefault(r.getLong("rowid"), new ArrayList<>()));
        }
        return out;
    }

    /** Lists the chosen rows under the parent row, and below each the rows it expands to. */
    private void walk(JSONArray out, Map<Long, List<DynamicObject>> chosenUnder, long pid, JSONObject parent,
            int level, Map<Long, DynamicObject> superEntries, Date date, int levelCount, boolean purchaseExpand,
            boolean jumpExpand) {
        BigDecimal parentQty = parent.getBigDecimal("commonused");
        for (DynamicObject r : chosenUnder.getOrDefault(pid, new ArrayList<>())) {
            DynamicObject superEntry = superEntries.get(r.getLong("superbomentryid"));
            boolean jump = superEntry != null && superEntry.getBoolean("jump");
            if (!valid(r, date) || (level > levelCount && !(jumpExpand && jump))) {
                continue;
            }
            BigDecimal qty = "B".equals(r.getString("entryqtytype"))
                ? MMCUtils.divide(r.getBigDecimal("entryqtynumerator"), r.getBigDecimal("entryqtydenominator"))
                : MMCUtils.multiplyAndDivide(parentQty, r.getBigDecimal("entryqtynumerator"),
                    r.getBigDecimal("entryqtydenominator"));
            String attr = superEntry == null ? null : superEntry.getString("attr");
            JSONObject row = new JSONObject();
            row.put("level", level);
            row.put("entrySeq", r.getString("entryseq"));
            row.put("bomlevel", r.getString("entryseq") == null ? "" : r.getString("entryseq").replace('.', '-'));
            row.put("materialId", parent.getLong("entrymaterialId"));
            row.put("bomVer", parent.getLong("entryversion"));
            row.put("superbomentryid", r.getLong("superbomentryid"));
            row.put("entrymaterialId", r.getLong("entrymaterial"));
            row.put("entryunit", r.getLong("entryunit"));
            row.put("entryversion", r.getLong("entryversion"));
            row.put("entryauxproperty", r.getLong("entryauxproperty"));
            row.put("entryqtytype", r.getString("entryqtytype"));
            row.put("entryqtynumerator", r.getBigDecimal("entryqtynumerator"));
            row.put("entryqtydenominator", r.getBigDecimal("entryqtydenominator"));
            row.put("entryvaliddate", r.getDate("entryvaliddate"));
            row.put("entryinvaliddate", r.getDate("entryinvaliddate"));
            row.put("entrymaterialattr", attr);
            row.put("commonused", qty);
            row.put("pcommonused", parentQty);
            String random = UUID.randomUUID().toString().replace("-", "");
            String parentRandom = parent.getString("randomId");
            row.put("randomId", parentRandom == null ? random : parentRandom + "-" + random);
            String parentNumber = parent.getString("longnumber");
            row.put("longnumber", (parentNumber == null ? "" : parentNumber + "-") + r.getLong("superbomentryid"));
            out.add(row);
            if (purchaseExpand || !"10040".equals(attr)) {
                walk(out, chosenUnder, r.getLong("rowid"), row, level + 1, superEntries, date, levelCount,
                    purchaseExpand, jumpExpand);
            }
        }
    }

    private static boolean valid(DynamicObject r, Date date) {
        Date from = r.getDate("entryvaliddate");
        Date to = r.getDate("entryinvaliddate");
        return date == null || ((from == null || !from.after(date)) && (to == null || !to.before(date)));
    }
}
