/*
 * Host stand-in for kd.bos.algo.CustomizedOutput: a sink a DataSet's rows are written to
 * (open, write each row's values, close).
 */
package kd.bos.algo;

import java.io.Serializable;

public interface CustomizedOutput extends Serializable {

    void open();

    void write(Object[] values);

    void close();

    RowMeta getRowMeta();

    boolean isSingleParallel();
}
