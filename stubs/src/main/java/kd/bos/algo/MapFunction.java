/*
 * Host stand-in for kd.bos.algo.MapFunction: turns each row of DataSet.map into the values of a
 * row of getResultRowMeta().
 */
package kd.bos.algo;

import java.io.Serializable;

public abstract class MapFunction implements Serializable {

    private static final long serialVersionUID = 1L;

    public abstract Object[] map(Row row);

    public abstract RowMeta getResultRowMeta();
}
