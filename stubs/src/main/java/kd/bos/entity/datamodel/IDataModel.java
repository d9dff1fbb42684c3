/*
 * Host stand-in: a form's data: its record, entries and field values.
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public interface IDataModel {

    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    void setItemValueByNumber(String key, String number);

    void setItemValueByNumber(String key, String number, int row);

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    int getEntryRowCount(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int row);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    int createNewEntryRow(String entryKey);

    int createNewEntryRow(String entryKey, DynamicObject row);

    int createNewEntryRow(String entryKey, int index, DynamicObject row);

    int insertEntryRow(String entryKey, int index);

    int[] appendEntryRow(String entryKey, int row, int count);

    int[] batchCreateNewEntryRow(String entryKey, int count);

    void deleteEntryRow(String entryKey, int row);

    void deleteEntryRows(String entryKey, int[] rows);

    void deleteEntryData(String entryKey);

    void beginInit();

    void endInit();

    boolean isInitialized();

    boolean getDataChanged();

    void setDataChanged(boolean changed);

    String getChangeDesc();

    boolean isDataLoaded();

    void updateCache();

    void createNewData();

    void load(Object pk);

    Object getPKValue();

    void addDataModelChangeListener(kd.bos.entity.datamodel.events.IDataModelChangeListener l);
}
