/*
 * Host stand-in: a property of a data entity type (a field, a reference or an entry).
 */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();

    int getOrdinal();
}
