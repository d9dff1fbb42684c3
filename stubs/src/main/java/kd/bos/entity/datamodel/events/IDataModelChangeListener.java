/*
 * Host stand-in: listens to a model's changes.
 */
package kd.bos.entity.datamodel.events;

public interface IDataModelChangeListener {

    default void propertyChanged(PropertyChangedArgs e) {
    }

    default void afterAddRow(AfterAddRowEventArgs e) {
    }

    default void afterDeleteRow(AfterDeleteRowEventArgs e) {
    }
}
