/*
 * Checks whether BOM versions are valid on a date and filters BOM rows by version. Each row keeps
 * its version id in the column bomVer plus the suffix. versionFilter uses getTheLastVerOfMaterial
 * only when every row has a version. That method gets the valid ids from getIsEnableVersionIdSet
 * unless the caller passes them in. isVerEnable checks a single id through the same set query.
 */
package kd.mmc.pdm.business.mftbom.bomsearch;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * BOM版本过滤：BOM版本（bd_bomversion_new）在日期上是否有效（启用，生效日期 ≤ 日期 ≤ 失效日期），
 * 以及按版本筛选BOM行（行的版本在 bomVer+后缀 列）。
 */
public class BOMVersionFilterBusiness {

    public static boolean isVerEnable(long versionId, Date date, String no) {
        Set<Long> ids = new HashSet<>(1);
        ids.add(versionId);
        return getIsEnableVersionIdSet(ids, date).contains(versionId);
    }

    /** The versions of the set that are enabled and valid on the date. */
    public static Set<Long> getIsEnableVersionIdSet(Set<Long> versionIds, Date date) {
        Set<Long> out = new HashSet<>(versionIds.size());
        // An empty set returns at once, with no query.
        if (versionIds.isEmpty()) {
            return out;
        }
        for (DynamicObject v : QueryServiceHelper.query("bd_bomversion_new", "id,enable,effectdate,invaliddate",
                new QFilter[] {new QFilter("id", "in", versionIds)})) {
            Date effect = v.getDate("effectdate");
            Date invalid = v.getDate("invaliddate");
            // Only enable "0" excludes a version. A null date skips the date test. Both bounds are
            // inclusive and a null bound is open, so a version effective 1 Jan and invalid 31 Jan
            // is valid on 31 Jan.
            if (!"0".equals(v.getString("enable")) && (date == null || ((effect == null || !effect.after(date))
                    && (invalid == null || !invalid.before(date))))) {
                out.add(v.getLong("id"));
            }
        }
        return out;
    }

    /** The newest (latest effective date) version of the rows that is valid on the date; 0 when none. */
    public static long getTheLastVerOfMaterial(List<Map<String, Object>> rows, Date date, String no) {
        return getTheLastVerOfMaterial(rows, date, no, null);
    }

    public static long getTheLastVerOfMaterial(List<Map<String, Object>> rows, Date date, String no,
            Set<Long> enableVersionIds) {
        Set<Long> ids = new LinkedHashSet<>();
        for (Map<String, Object> row : rows) {
            long ver = BOMExpandConfigBusiness.getLongValue(row.get("bomVer" + no));
            // Rows without a version (0) add no id.
            if (ver != 0L) {
                ids.add(ver);
            }
        }
        // Passing a precomputed set avoids a second query for the same ids.
        Set<Long> valid = enableVersionIds == null ? getIsEnableVersionIdSet(ids, date) : enableVersionIds;
        long last = 0L;
        Date lastDate = null;
        for (DynamicObject v : QueryServiceHelper.query("bd_bomversion_new", "id,effectdate",
                new QFilter[] {new QFilter("id", "in", ids)})) {
            long id = v.getLong("id");
            Date effect = v.getDate("effectdate");
            // The first valid id is taken whatever its date; a later one replaces it only when its
            // effective date is later. So of two valid versions effective March and May, May wins,
            // and a null effective date never replaces the current one.
            if (valid.contains(id) && (last == 0L || (effect != null && (lastDate == null || effect.after(lastDate))))) {
                last = id;
                lastDate = effect;
            }
        }
        return last;
    }

    /**
     * The rows of the version: -1 keeps none; 0 (no version chosen) keeps the rows without a
     * version, or when there are none the rows of the newest version valid on the date.
     */
    public static List<Map<String, Object>> versionFilter(List<Map<String, Object>> rows, long versionId, Date date,
            String no) {
        long ver = versionId;
        if (ver == 0L) {
            boolean unversioned = false;
            for (Map<String, Object> row : rows) {
                // One unversioned row is enough to keep ver at 0, so only the unversioned rows are
                // returned.
                unversioned |= BOMExpandConfigBusiness.getLongValue(row.get("bomVer" + no)) == 0L;
            }
            if (!unversioned) {
                ver = getTheLastVerOfMaterial(rows, date, no);
            }
        }
        List<Map<String, Object>> out = new ArrayList<>(rows.size());
        for (Map<String, Object> row : rows) {
            // When every row has a version and none is valid on the date, ver stays 0 and no row
            // matches, so the result is empty.
            if (BOMExpandConfigBusiness.getLongValue(row.get("bomVer" + no)) == ver) {
                out.add(row);
            }
        }
        return out;
    }
}
