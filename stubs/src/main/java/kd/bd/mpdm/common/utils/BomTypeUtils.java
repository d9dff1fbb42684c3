/*
 * Stand-in for the sibling module's kd.bd.mpdm.common.utils.BomTypeUtils: the entities whose
 * records can serve as BOM replacement numbers under a BOM expansion setting
 * (pdm_bomexpandconfig.replaceentity: entity numbers, comma separated).
 */
package kd.bd.mpdm.common.utils;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public class BomTypeUtils {

    public static Set<String> getReplaceEntitySet(Long bomExpandConfigId) {
        Set<String> out = new LinkedHashSet<>();
        DynamicObject config = bomExpandConfigId == null ? null : Store.get("pdm_bomexpandconfig", bomExpandConfigId);
        String entities = config == null ? null : config.getString("replaceentity");
        if (entities != null) {
            for (String e : entities.split(",")) {
                if (!e.trim().isEmpty()) {
                    out.add(e.trim());
                }
            }
        }
        return out;
    }
}
