/*
 * Host stand-in: the default filters of a basedata field's lookup. The stand-in's permissions
 * grant every org and the fields carry no filter of their own, so the list starts empty (and may
 * be added to).
 */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;

public class FilterUtil {

    public static List<QFilter> buildBaseDataPropertyQFilters(IDataModel model, String entity, BasedataProp prop,
            String appId, String permItemId) {
        return new ArrayList<>();
    }
}
