/*
 * Host stand-in for kd.bos.algo.JoinType: the kind of DataSet.join.
 */
package kd.bos.algo;

public enum JoinType {
    INNER, LEFT, RIGHT, FULL
}
