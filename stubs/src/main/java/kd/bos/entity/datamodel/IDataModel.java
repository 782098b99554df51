// Stand-in for the host platform's form data model (kd.bos): the bill a form shows, read and written by field key;
// an entry field is read and written on a row (the entry's current row where none is given). A write outside the
// model's init mode raises propertyChanged on the form's plug-ins.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;

public interface IDataModel {

	Object getValue(String key);

	Object getValue(String key, int rowIndex);

	void setValue(String key, Object value);

	void setValue(String key, Object value, int rowIndex);

	/** Sets a reference field on the row to the record of the id. */
	void setItemValueByID(String key, Object id, int rowIndex);

	DynamicObject getDataEntity();

	DynamicObject getDataEntity(boolean includeEntry);

	MainEntityType getDataEntityType();

	DynamicObjectCollection getEntryEntity(String entryKey);

	DynamicObject getEntryRowEntity(String entryKey, int rowIndex);

	int getEntryRowCount(String entryKey);

	int getEntryCurrentRowIndex(String entryKey);

	void setEntryCurrentRowIndex(String entryKey, int rowIndex);

	int createNewEntryRow(String entryKey);

	int[] batchCreateNewEntryRow(String entryKey, int rowCount);

	int insertEntryRow(String entryKey, int rowIndex);

	void deleteEntryRow(String entryKey, int rowIndex);

	void deleteEntryData(String entryKey);

	void beginInit();

	void endInit();

	boolean getDataChanged();

	void setDataChanged(boolean dataChanged);

	void updateCache();

	void clearNoDataRow();

	void forceClearNoDataRow();

	/** The stored record of the type, as it is now; null where none is stored. */
	Object loadReferenceData(DynamicObjectType type, Object pk);
}
