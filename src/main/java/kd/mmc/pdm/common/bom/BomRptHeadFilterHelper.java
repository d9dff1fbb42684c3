package kd.mmc.pdm.common.bom;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * BOM报表表头过滤：applies the filters set in the report's column headers to its DataSet. A
 * column that holds a base-data id is filtered by the number of the base data it points to;
 * any other column by its own value.
 */
public class BomRptHeadFilterHelper {

    private BomRptHeadFilterHelper() {
    }

    /** The BOM report columns that hold base-data ids, with their base-data entities. */
    public static void buildDefaultBaseDataMap(Map<String, String> fieldToEntity) {
        for (String no : new String[] {"", "1"}) {
            fieldToEntity.put("entrymaterialid" + no, "bd_material");
            fieldToEntity.put("entryversion" + no, "bd_bomversion_new");
            fieldToEntity.put("entryunit" + no, "bd_measureunits");
            fieldToEntity.put("entryauxproperty" + no, "bd_auxproperty");
            fieldToEntity.put("featuretype" + no, "mpdm_featuretype");
            fieldToEntity.put("productMaterialId" + no, "bd_material");
        }
    }

    /** The rows that meet every header filter; the DataSet itself when there is none. */
    public static DataSet setHeadFilter(ReportQueryParam queryParam, DataSet dataSet, Map<String, String> fieldToEntity) {
        if (queryParam == null || queryParam.getFilter() == null) {
            return dataSet;
        }
        DataSet out = dataSet;
        for (QFilter head : queryParam.getFilter().getHeadFilters()) {
            String field = head.getProperty();
            String entity = fieldToEntity.get(field);
            if (entity == null) {
                out = out.filter(head.toString());
                continue;
            }
            List<Object> ids = new ArrayList<>();
            for (DynamicObject o : QueryServiceHelper.query(entity, "id",
                    new QFilter[] {new QFilter("number", head.getCP(), head.getValue())})) {
                ids.add(o.get("id"));
            }
            out = ids.isEmpty() ? out.filter("false") : out.filter(new QFilter(field, "in", ids).toString());
        }
        return out;
    }
}
