package kd.mmc.pdm.business.mftbom.bomsearch;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.mmc.pdm.common.util.ConvertUtils;

/**
 * BOM对比：对比字段设置。
 * <p>
 * The field set is the JSON of the compare keys (entrymaterialId, entryversion, entrymaterialattr,
 * entryauxproperty, entryqtytype, entryunit, entryisreplace, copentrytype) to true (compared and
 * shown) or false (hidden). getSelectField gives the select items of one join direction: ""
 * over "BOM one left join BOM two", "1" over "BOM two left join BOM one". Both give the same
 * aliases in the same order, since the two results are put together by position: the compare
 * keys come from the leading side, then both sides' quantities (commonusedleft/right), the
 * other side's component as isAdapt (null when that side has no match) and the per-side fields
 * with their suffix. Show type "B" sums the rows, so the per-row fields read as null there.
 */
public class BOMCompareFieldSetBusiness {

    /** The compare keys shown in the report, as the field set names them. */
    private static final String[] KEYS = {"entrymaterialId", "entryversion", "entrymaterialattr", "entryauxproperty",
        "entryqtytype", "entryunit", "copentrytype"};

    /** The fields of each side that only show type "A" rows carry. */
    private static final String[] ROW_FIELDS = {"entryqtynumerator", "entryqtydenominator", "entryvaliddate",
        "entryinvaliddate"};

    private BOMCompareFieldSetBusiness() {
    }

    /** The keys the field set marks false, in its own spelling and in lower case. */
    public static List<String> getDelField(String fieldset) {
        List<String> out = new ArrayList<>(16);
        if (fieldset == null || fieldset.trim().isEmpty()) {
            return out;
        }
        for (Map.Entry<String, Object> e : JSONObject.parseObject(fieldset).entrySet()) {
            if (!ConvertUtils.toBoolean(e.getValue())) {
                out.add(e.getKey());
                String lower = e.getKey().toLowerCase(Locale.ROOT);
                if (!lower.equals(e.getKey())) {
                    out.add(lower);
                }
            }
        }
        return out;
    }

    /** The select items of the join led by the side with this suffix ("" or "1"). */
    public static List<String> getSelectField(String suffix, String showtype, String fieldset) {
        String other = "1".equals(suffix) ? "" : "1";
        List<String> del = getDelField(fieldset);
        List<String> out = new ArrayList<>(48);
        out.add("bomlevel" + suffix + " bomlevel");
        for (String key : KEYS) {
            if (!del.contains(key)) {
                out.add(key + suffix + " " + key.toLowerCase(Locale.ROOT));
            }
        }
        out.add("featuretype" + suffix + " featuretype");
        out.add("commonused commonusedleft");
        out.add("commonused1 commonusedright");
        out.add("entrymaterialId" + other + " isAdapt");
        boolean rows = "A".equals(showtype);
        for (String side : new String[] {"", "1"}) {
            for (String f : ROW_FIELDS) {
                out.add((rows ? f + side : "null") + " " + f + side);
            }
            if (!del.contains("entryisreplace")) {
                out.add("entryisreplace" + side + " entryisreplace" + side);
            }
            out.add("outputratio" + side + " outputratio" + ("".equals(side) ? "left" : "right"));
            out.add("varmaterialid" + side + " varmaterialid" + side);
            out.add("productMaterialId" + side + " productMaterialId" + side);
            out.add("number" + side + " number" + side);
            out.add("id" + side + " id" + side);
        }
        return out;
    }
}
