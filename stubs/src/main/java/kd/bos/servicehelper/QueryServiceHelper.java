/*
 * Host stand-in: flat queries on the in-memory store (see kd.bos.stub.Query).
 */
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;
import kd.bos.stub.Store;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters) {
        return query(entity, select, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy) {
        return query(entity, select, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy, int top) {
        Query.Select s = Query.select(entity, select);
        return Query.collection(entity, s, Query.rows(entity, s, filters, orderBy, top));
    }

    public static DynamicObject queryOne(String entity, String select, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, select, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Query.load(entity, filters).isEmpty();
    }

    public static boolean exists(String entity, Object pk) {
        return Store.exists(entity, pk);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entity, select, filters, orderBy, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy, int top) {
        Query.Select s = Query.select(entity, select);
        List<Object[]> rows = Query.rows(entity, s, filters, orderBy, top);
        Field[] fields = new Field[s.aliases.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(s.aliases.get(i), s.types.get(i));
        }
        DataSetBuilder b = Algo.create(algoKey).createDataSetBuilder(new RowMeta(fields));
        for (Object[] r : rows) {
            b.append(r);
        }
        return b.build();
    }
}
