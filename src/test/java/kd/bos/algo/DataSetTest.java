package kd.bos.algo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

class DataSetTest {

    private static DataSet set(String[] names, Class<?>[] types, Object[]... rows) {
        Field[] fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            fields[i] = new Field(names[i], types[i]);
        }
        DataSetBuilder b = Algo.create("test").createDataSetBuilder(new RowMeta(fields));
        for (Object[] r : rows) {
            b.append(r);
        }
        return b.build();
    }

    private static List<String> column(DataSet ds, String field) {
        List<String> out = new ArrayList<>();
        for (Row r : ds) {
            out.add(r.getString(field));
        }
        return out;
    }

    private static DataSet bom(String suffix, Object[]... rows) {
        return set(new String[] {"entrymaterialId" + suffix, "commonused" + suffix},
                new Class<?>[] {Long.class, BigDecimal.class}, rows);
    }

    @Test
    void leftJoinKeepsUnmatchedRowsAndNullKeysNeverMatch() {
        DataSet l = bom("", new Object[] {1L, new BigDecimal("2")}, new Object[] {2L, BigDecimal.ONE},
                new Object[] {null, BigDecimal.TEN});
        DataSet r = bom("1", new Object[] {1L, new BigDecimal("3")}, new Object[] {null, BigDecimal.ONE});
        JoinDataSet j = l.leftJoin(r);
        j.select(new String[] {"entrymaterialId", "commonused commonusedleft", "commonused1 commonusedright",
            "entrymaterialId1 as isAdapt"});
        j.on("entrymaterialid", "ENTRYMATERIALID1");
        DataSet out = j.finish();
        assertEquals("[entrymaterialId, commonusedleft, commonusedright, isAdapt]", out.getRowMeta().toString());
        assertEquals(Long.class, out.getRowMeta().getField("isadapt").getType());
        assertEquals(Arrays.asList("1", "2", null), column(out.copy(), "entrymaterialId"));
        assertEquals(Arrays.asList("3", null, null), column(out.copy(), "commonusedright"));
        DataSet rightOnly = out.filter("isAdapt=null");
        assertEquals(2, rightOnly.count("commonusedleft", false));
        assertEquals(1, out.count("isAdapt", false));
    }

    @Test
    void innerJoinWithTwoSelectLists() {
        DataSet l = bom("", new Object[] {1L, BigDecimal.ONE}, new Object[] {2L, BigDecimal.ONE});
        DataSet r = bom("1", new Object[] {2L, new BigDecimal("5")}, new Object[] {2L, new BigDecimal("6")});
        DataSet out = l.join(r).on("entrymaterialId", "entrymaterialId1")
                .select(new String[] {"entrymaterialId"}, new String[] {"commonused1 qty"}).finish();
        assertEquals(List.of("5", "6"), column(out, "qty"));
    }

    @Test
    void groupBySumsPerKeyAndSkipsNulls() {
        DataSet ds = set(new String[] {"mat", "qty", "n"}, new Class<?>[] {Long.class, BigDecimal.class, Long.class},
                new Object[] {1L, new BigDecimal("1.5"), 2L}, new Object[] {2L, null, null},
                new Object[] {1, new BigDecimal("2.50"), 3L}, new Object[] {2L, null, 4L});
        DataSet out = ds.groupBy(new String[] {" MAT"})
                .sum("qty").sum("n", "total").count("rows").finish();
        assertEquals("[mat, qty, total, rows]", out.getRowMeta().toString());
        Row first = out.next();
        assertEquals(0, new BigDecimal("4").compareTo(first.getBigDecimal("qty")));
        assertEquals(5L, first.getLong("total"));
        assertEquals(2L, first.getLong("rows"));
        Row second = out.next();
        assertNull(second.get("qty"));
        assertEquals(4L, second.getLong("total"));
        assertFalse(out.hasNext());
    }

    @Test
    void filterSelectOrderAndLifetime() {
        DataSet ds = set(new String[] {"id", "level", "a", "b"},
                new Class<?>[] {Long.class, String.class, BigDecimal.class, BigDecimal.class},
                new Object[] {3L, "1", BigDecimal.ONE, BigDecimal.ONE}, new Object[] {1L, "2", BigDecimal.ONE, null},
                new Object[] {2L, "1", BigDecimal.ONE, BigDecimal.TEN});
        DataSet firstLevel = ds.copy().filter("LEVEL='1' and id in (2, 3)");
        ds.close();
        assertFalse(ds.hasNext());
        assertEquals(List.of("3", "2"), column(firstLevel, "id"));
        assertEquals(List.of("1", "2"), column(ds.filter("a != b").orderBy(new String[] {"id asc"}), "id"));
        assertEquals(List.of("3", "2", "1"), column(ds.orderBy(new String[] {"level asc, id desc"}), "id"));
        DataSet added = ds.addField("'material'", "copentrytype").addFields(new String[] {"0L"}, new String[] {"bomid"})
                .addNullField("x").removeFields("level", "nope");
        assertEquals("[id, a, b, copentrytype, bomid, x]", added.getRowMeta().toString());
        assertEquals(Long.class, added.getRowMeta().getField("bomid").getType());
        assertEquals(-1, added.getRowMeta().getFieldIndex("level", false));
        DataSet renamed = ds.select("id id1, a + 1 as a2");
        assertEquals(new BigDecimal("2"), renamed.next().getBigDecimal("A2"));
    }

    @Test
    void unionGoesByPosition() throws Exception {
        DataSet a = set(new String[] {"x", "y"}, new Class<?>[] {Long.class, String.class}, new Object[] {1L, "a"});
        DataSet b = set(new String[] {"p", "q"}, new Class<?>[] {Long.class, String.class}, new Object[] {2L, "b"});
        DataSet u = a.union(b);
        assertEquals(List.of("a", "b"), column(u, "y"));
        assertTrue(new ObjectMapper().writeValueAsString(u.getRowMeta().getFields()).contains("\"alias\":\"x\""));
        Algo.putCacheDataSet("c1", u);
        assertEquals("[x, y]", Algo.getCacheDataSet("c1").getRowMeta().toString());
    }
}
