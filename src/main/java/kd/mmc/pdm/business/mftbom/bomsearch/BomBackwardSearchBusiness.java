package kd.mmc.pdm.business.mftbom.bomsearch;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.business.mftbom.bomsearch.Helper.BOMSearchQueryHelper;
import kd.mmc.pdm.common.util.MMCUtils;

/**
 * BOM反查：哪些BOM用到物料（或特征类），逐层向上。
 * <p>
 * Level 1 is the entries that use the material (matDataFilter) or one of its feature types
 * (featureDataFilter); each BOM found makes its header material the searched material of the
 * next level (allDataFilter: header conditions only), up to the level count; a material already
 * on the path is not searched again. commonused is the quantity of the searched material for the
 * demand count of the row's BOM material: on level 1 the demand count × numerator / denominator
 * (a fixed quantity, type "B", without the demand count), above that the row below's quantity ×
 * this entry's numerator / denominator. Show type "A" lists the rows level by level under each
 * other (by path); "B" sums commonused per level, parent material and component; "C" sums it
 * per parent material over the final parents (those used by no BOM further up). With "show last"
 * A and B keep only the final parents too.
 */
public class BomBackwardSearchBusiness {

    private static final String ENTITY = "pdm_mftbom";
    private static final int MAX_LEVEL = 50;

    private final BigDecimal demandCount;
    private final int levelCount;

    public BomBackwardSearchBusiness(String isLeaf, BigDecimal demandCount, boolean issuperbom) {
        this(isLeaf, demandCount, issuperbom, MAX_LEVEL, null);
    }

    public BomBackwardSearchBusiness(String isLeaf, BigDecimal demandCount, boolean issuperbom, int levelCount,
            DynamicObject bomExpandConfig) {
        this.demandCount = demandCount == null ? BigDecimal.ONE : demandCount;
        this.levelCount = levelCount <= 0 ? MAX_LEVEL : levelCount;
    }

    /** The select list over pdm_mftbom: one row per entry that uses the searched material. */
    public String getSelectItems(String bomLevel) {
        return "id,number,materialid,materialid.name materialname,version,wbs,newreplaceno,"
            + "headoutputpercent outputratio,entry.id entry_Id,entry.seq entryseq,entry.entrymaterialid entrymaterialid,"
            + "entry.entrymaterialid.name entrymaterialname,entry.featuretype featuretype,"
            + "entry.featuretype.name featuretypename,entry.entryqtynumerator entryqtynumerator,"
            + "entry.entryqtydenominator entryqtydenominator,entry.entryqtytype entryqtytype,entry.entryunit unit,"
            + "0.0 commonused,'1' level,concat('',entry.seq) bomlevel,concat('',entry.id) longnumber,"
            + "concat('',id) randomId";
    }

    /** The feature types whose configuration schemes (pdm_proconfigscheme) hold the materials. */
    public Set<Long> getFeatureTypeByMat(Set<Long> materialIds) {
        Set<Long> types = new HashSet<>();
        for (DynamicObject r : QueryServiceHelper.query("pdm_proconfigscheme", "featureinfo.featuretype featuretype",
                new QFilter[] {new QFilter("materielnum", "in", materialIds)})) {
            if (r.getLong("featuretype") != 0L) {
                types.add(r.getLong("featuretype"));
            }
        }
        return types;
    }

    /** The materials of the configuration schemes of the feature type. */
    public Set<Long> getFeatureTypeByMat(long featureTypeId) {
        Set<Long> types = new HashSet<>(1);
        types.add(featureTypeId);
        return BOMSearchQueryHelper.getFeatureTypeMaterials(types).getOrDefault(featureTypeId, new HashSet<>());
    }

    public DataSet getDataSet(QFilter[] allDataFilter, QFilter[] matDataFilter, QFilter[] featureDataFilter,
            String showtype, boolean isshowlast, Date searchDate, long replaceNoId, String randomId,
            boolean byFeatureType, Set<Long> matIdSet, long versionId, Long wbsId) {
        DataSet matSet = query(matDataFilter);
        RowMeta rowMeta = matSet.getRowMeta();
        List<Map<String, Object>> level = MMCUtils.parseToList(matSet);
        Set<Object> found = new HashSet<>();
        for (Map<String, Object> row : level) {
            found.add(row.get("entry_Id"));
        }
        if (byFeatureType) {
            for (Map<String, Object> row : MMCUtils.parseToList(query(featureDataFilter))) {
                if (found.add(row.get("entry_Id"))) {
                    level.add(row);
                }
            }
        }
        level = narrow(level, replaceNoId, wbsId);
        String prefix = randomId == null || randomId.isEmpty() ? "" : randomId + "-";
        for (Map<String, Object> row : level) {
            BigDecimal ratio = MMCUtils.divide((BigDecimal) row.get("entryqtynumerator"),
                (BigDecimal) row.get("entryqtydenominator"));
            row.put("commonused", "B".equals(row.get("entryqtytype")) ? ratio : MMCUtils.multiply(demandCount, ratio));
            row.put("randomId", prefix + newRandomId());
            row.put("path", "-" + row.get("entrymaterialid") + "-" + row.get("materialid") + "-");
        }
        List<Map<String, Object>> all = new ArrayList<>(level);
        Set<String> usedFurther = new HashSet<>();
        for (int n = 2; n <= levelCount && n <= MAX_LEVEL && !level.isEmpty(); n++) {
            level = nextLevel(allDataFilter, level, n, replaceNoId, wbsId, usedFurther);
            all.addAll(level);
        }
        List<Map<String, Object>> last = new ArrayList<>();
        for (Map<String, Object> row : all) {
            if (!usedFurther.contains(String.valueOf(row.get("randomId")))) {
                last.add(row);
            }
        }
        if ("C".equals(showtype)) {
            return MMCUtils.parseToDataSet(this, last, rowMeta).groupBy(new String[] {"materialid", "materialname"})
                .sum("commonused").finish().orderBy(new String[] {"materialid"});
        }
        List<Map<String, Object>> shown = isshowlast ? last : all;
        if ("B".equals(showtype)) {
            return MMCUtils.parseToDataSet(this, shown, rowMeta).groupBy(new String[] {"level", "materialid",
                "materialname", "entrymaterialid", "entrymaterialname", "featuretype", "unit", "wbs"})
                .sum("commonused").finish().orderBy(new String[] {"level", "materialid"});
        }
        shown.sort((a, b) -> String.valueOf(a.get("longnumber")).compareTo(String.valueOf(b.get("longnumber"))));
        return MMCUtils.parseToDataSet(this, shown, rowMeta);
    }

    /** The BOMs that use the header materials of the rows below, with the quantities carried up. */
    private List<Map<String, Object>> nextLevel(QFilter[] allDataFilter, List<Map<String, Object>> below, int n,
            long replaceNoId, Long wbsId, Set<String> usedFurther) {
        Map<Long, List<Map<String, Object>>> byMaterial = new HashMap<>();
        for (Map<String, Object> row : below) {
            byMaterial.computeIfAbsent(BOMExpandConfigBusiness.getLongValue(row.get("materialid")),
                k -> new ArrayList<>()).add(row);
        }
        QFilter used = new QFilter("entry.entrymaterialid", "in", byMaterial.keySet());
        List<Map<String, Object>> parents = narrow(MMCUtils.parseToList(query(ArrayUtils.add(allDataFilter, used))),
            replaceNoId, wbsId);
        StringBuilder levelText = new StringBuilder();
        for (int i = 1; i < n; i++) {
            levelText.append("--");
        }
        levelText.append(n);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> parent : parents) {
            BigDecimal ratio = MMCUtils.divide((BigDecimal) parent.get("entryqtynumerator"),
                (BigDecimal) parent.get("entryqtydenominator"));
            String material = "-" + parent.get("materialid") + "-";
            for (Map<String, Object> row : byMaterial.get(BOMExpandConfigBusiness.getLongValue(parent.get("entrymaterialid")))) {
                if (String.valueOf(row.get("path")).contains(material)) {
                    continue;
                }
                Map<String, Object> up = new HashMap<>(parent);
                up.put("commonused", MMCUtils.multiply((BigDecimal) row.get("commonused"), ratio));
                up.put("level", levelText.toString());
                up.put("bomlevel", row.get("bomlevel") + "-" + parent.get("entryseq"));
                up.put("longnumber", row.get("longnumber") + "-" + parent.get("entry_Id"));
                up.put("randomId", row.get("randomId") + "-" + newRandomId());
                up.put("path", row.get("path") + String.valueOf(parent.get("materialid")) + "-");
                usedFurther.add(String.valueOf(row.get("randomId")));
                out.add(up);
            }
        }
        return out;
    }

    private DataSet query(QFilter[] filters) {
        return QueryServiceHelper.queryDataSet(getClass().getName(), ENTITY, getSelectItems("1"), filters, null);
    }

    /** With a replacement number or WBS given, only the BOMs of it. */
    private static List<Map<String, Object>> narrow(List<Map<String, Object>> rows, long replaceNoId, Long wbsId) {
        List<Map<String, Object>> out = new ArrayList<>(rows.size());
        for (Map<String, Object> row : rows) {
            if ((replaceNoId == 0L || BOMExpandConfigBusiness.getLongValue(row.get("newreplaceno")) == replaceNoId)
                && (wbsId == null || wbsId == 0L || BOMExpandConfigBusiness.getLongValue(row.get("wbs")) == wbsId)) {
                out.add(row);
            }
        }
        return out;
    }

    private static String newRandomId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
