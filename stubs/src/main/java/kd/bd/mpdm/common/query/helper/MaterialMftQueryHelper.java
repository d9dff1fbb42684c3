/*
 * Stand-in of the sibling module's kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper: the
 * production information (bd_materialmftinfo) of a master material in an org, read from the store.
 */
package kd.bd.mpdm.common.query.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;

public class MaterialMftQueryHelper {

    /** The production material of the master material in the org, or null. */
    public static DynamicObject getDataCacheByMaterialID(Long materialId, long orgId, String selectFields) {
        if (materialId == null || materialId <= 0) {
            return null;
        }
        QFilter filter = new QFilter("masterid", "=", materialId).and(new QFilter("createorg", "=", orgId));
        List<DynamicObject> found = Query.load("bd_materialmftinfo", new QFilter[] {filter});
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObject getDataCacheByMaterial(DynamicObject material, DynamicObject org) {
        if (material == null || org == null) {
            return null;
        }
        return getDataCacheByMaterialID(material.getLong("id"), org.getLong("id"), null);
    }
}
