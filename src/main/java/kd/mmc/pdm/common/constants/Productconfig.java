/*
 * State of the product configurator shared by its pages: the tree rows each configurator page
 * keeps out of its tree (rows that need no choice), by page id.
 */
package kd.mmc.pdm.common.constants;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;

public class Productconfig {

    private static final Map<String, List<DynamicObject>> HIDDEN_MAP = new ConcurrentHashMap<>();

    private Productconfig() {
    }

    public static Map<String, List<DynamicObject>> getHiddenMap() {
        return HIDDEN_MAP;
    }
}
