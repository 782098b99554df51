// Part of the host platform stand-in (kd.bos): the data model of a form. It holds the bill and reads and writes its
// fields by key: a header field on the bill, an entry field on a row of its entry (found by the entry row types
// that have the field, or the bill's main entry), a subentry's rows under the current row of its parent entry (the
// app registry names the entries, entries.<entity>=<entries>, and subentries, subentry.<entity>.<subentry>=<entry>). A reference field that the registry declares
// (field.<entity>[.<entry>].<field>, or field.*.<field> for every entity; "@<field>" takes the base data entity
// from another field of the row) takes an id and holds the record; a date field it declares (type.*.<field>=date)
// takes a time in milliseconds, a date as text (yyyy-MM-dd) or a local date; a decimal field (decimal) holds any
// number as a decimal; a yes/no field (boolean) set to null holds false, as a checkbox does; a multi-select
// reference field (mulbasedata) takes ids and holds a row for each record. A new bill has the entries' default rows
// (rows.<entity>.<entry>=<count>), and a new row the row defaults (rows.<entity>.<entry>.<field>=<value>). A write
// outside init mode that changes the value raises propertyChanged on the form's plug-ins; adding and deleting rows
// raise the row events.
package kd.bos.host;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.servicehelper.MetadataServiceHelper;

public class FormModel implements IDataModel {

	private static final String MAIN_ENTRY = "billentry";

	private final String entityId;
	private final MainEntityType type;
	private final List<IFormPlugin> plugins;
	private final Map<String, Integer> currentRows = new HashMap<>();
	private DynamicObject dataEntity;
	private int initDepth;
	private boolean dataChanged;

	public FormModel(String entityId, List<IFormPlugin> plugins) {
		this.entityId = entityId;
		this.type = MetadataServiceHelper.getDataEntityType(entityId);
		this.plugins = plugins;
		this.dataEntity = new DynamicObject(type);
	}

	/** A new bill, with the defaults the registry gives the form (form.<id>.default.<field>), written in init mode. */
	public void createNewData() {
		dataEntity = new DynamicObject(type);
		for (String entry : Registry.list("entries." + entityId)) {
			DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(entry);
			String defaultRows = Registry.get("rows." + entityId + "." + entry);
			for (int i = 0; defaultRows != null && i < Integer.parseInt(defaultRows); i++) {
				rowDefaults(entry, rows.addNew());
			}
		}
		beginInit();
		for (String field : Registry.keysUnder("form." + entityId + ".default.")) {
			String value = Registry.get("form." + entityId + ".default." + field);
			Object resolved = value;
			if ("{org}".equals(value)) {
				resolved = kd.bos.context.RequestContext.get().getOrgId();
			} else if ("{user}".equals(value)) {
				resolved = kd.bos.context.RequestContext.get().getCurrUserId();
			} else if ("{today}".equals(value)) {
				resolved = new Date();
			} else if ("true".equals(value) || "false".equals(value)) {
				resolved = Boolean.valueOf(value);
			}
			setValue(field, resolved);
		}
		endInit();
		dataChanged = false;
	}

	/** The stored bill, or a copy of a bill, as the form's data. */
	public void setDataEntity(DynamicObject bill) {
		this.dataEntity = bill;
		for (String entry : Registry.list("entries." + entityId)) {
			dataEntity.getDynamicObjectCollection(entry);
		}
		dataChanged = false;
	}

	@Override
	public Object getValue(String key) {
		String entry = entryOf(key, false);
		if (entry == null) {
			return isEntry(key) ? getEntryEntity(key) : dataEntity.get(key);
		}
		return getValue(key, getEntryCurrentRowIndex(entry));
	}

	@Override
	public Object getValue(String key, int rowIndex) {
		String entry = entryOf(key, true);
		if (entry == null) {
			return getValue(key);
		}
		DynamicObjectCollection rows = getEntryEntity(entry);
		return rowIndex < 0 || rowIndex >= rows.size() ? null : rows.get(rowIndex).get(key);
	}

	@Override
	public void setValue(String key, Object value) {
		String entry = entryOf(key, false);
		if (entry == null) {
			write(dataEntity, key, value, -1, null);
		} else {
			setValue(key, value, getEntryCurrentRowIndex(entry));
		}
	}

	@Override
	public void setValue(String key, Object value, int rowIndex) {
		String entry = entryOf(key, true);
		if (entry == null) {
			write(dataEntity, key, value, -1, null);
			return;
		}
		DynamicObjectCollection rows = getEntryEntity(entry);
		if (rowIndex < 0 || rowIndex >= rows.size()) {
			return;
		}
		write(rows.get(rowIndex), key, value, rowIndex, entry);
	}

	@Override
	public void setItemValueByID(String key, Object id, int rowIndex) {
		setValue(key, id, rowIndex);
	}

	private void write(DynamicObject target, String key, Object value, int rowIndex, String entry) {
		Object newValue = convert(target, key, value, entry);
		Object oldValue = target.get(key);
		target.set(key, newValue);
		if (same(oldValue, newValue)) {
			return;
		}
		dataChanged = true;
		if (initDepth > 0) {
			return;
		}
		int parentRow = entry != null && subentryParent(entry) != null
				? getEntryCurrentRowIndex(subentryParent(entry)) : -1;
		ChangeData change = new ChangeData(target, Math.max(rowIndex, 0), parentRow, oldValue, newValue);
		IDataEntityProperty property = target.getDataEntityType().getProperty(key);
		PropertyChangedArgs args = new PropertyChangedArgs(property, new ChangeData[] { change });
		for (IFormPlugin plugin : new ArrayList<>(plugins)) {
			plugin.propertyChanged(args);
		}
	}

	private static boolean same(Object oldValue, Object newValue) {
		if (oldValue instanceof DynamicObject && newValue instanceof DynamicObject) {
			return Values.equal(oldValue, newValue);
		}
		if (oldValue == null || newValue == null) {
			return oldValue == newValue;
		}
		if (oldValue instanceof Number && newValue instanceof Number) {
			return Values.equal(oldValue, newValue);
		}
		return oldValue.equals(newValue);
	}

	/** An id for a reference field is the record it stands for; a time for a date field is its date. */
	private Object convert(DynamicObject target, String key, Object value, String entry) {
		String name = key.toLowerCase(Locale.ROOT);
		String kind = fieldSetting("type", entry, name);
		if ("mulbasedata".equals(kind) && value != null) {
			return selection(name, baseEntity(target, entry, name), value);
		}
		if (value == null && "boolean".equals(kind)) {
			return Boolean.FALSE;
		}
		if (value instanceof Number && "date".equals(kind)) {
			return new Date(((Number) value).longValue());
		}
		if ("date".equals(kind) && (value instanceof String && ((String) value).length() >= 10
				|| value instanceof LocalDate)) {
			LocalDate day = value instanceof LocalDate ? (LocalDate) value
					: LocalDate.parse(((String) value).substring(0, 10));
			return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
		}
		if (value instanceof Number && "decimal".equals(kind)) {
			return Values.toBigDecimal(value);
		}
		if (value instanceof ImportedReference) {
			ImportedReference reference = (ImportedReference) value;
			String baseEntity = baseEntity(target, entry, name);
			List<DynamicObject> found = DataStore.find(baseEntity,
					record -> Values.equal(record.get(reference.property), reference.value));
			return found.isEmpty() ? null : found.get(0);
		}
		if (value instanceof Number || value instanceof String) {
			String baseEntity = baseEntity(target, entry, name);
			// Base data keyed by text (an entity object by its number) take their text id.
			if (baseEntity != null && value instanceof String && !((String) value).matches("-?\\d+")) {
				return DataStore.find(baseEntity, value);
			}
			if (baseEntity != null) {
				Object pk = value instanceof String ? Long.valueOf((String) value) : ((Number) value).longValue();
				return ((Number) pk).longValue() == 0L ? null : DataStore.find(baseEntity, pk);
			}
		}
		return value;
	}

	/**
	 * The value of a multi-select reference field: a row for each id (an array or collection of ids, or one id),
	 * holding the record (fbasedataid) and its id (fbasedataid_id); none for null.
	 */
	private MulBasedataDynamicObjectCollection selection(String name, String baseEntity, Object value) {
		MulBasedataDynamicObjectCollection rows = new MulBasedataDynamicObjectCollection(
				type.getEntryType(name));
		List<Object> ids = new ArrayList<>();
		if (value instanceof Object[]) {
			ids.addAll(List.of((Object[]) value));
		} else if (value instanceof java.util.Collection) {
			ids.addAll((java.util.Collection<?>) value);
		} else if (value != null) {
			ids.add(value);
		}
		for (Object id : ids) {
			DynamicObject record = id instanceof DynamicObject ? (DynamicObject) id
					: DataStore.find(baseEntity, Values.plain(id));
			if (record != null) {
				DynamicObject row = rows.addNew();
				row.set("fbasedataid", record);
				row.set("fbasedataid_id", record.getPkValue());
			}
		}
		return rows;
	}

	/** The base data entity of a reference field; "@<field>" takes it from another field of the row. */
	private String baseEntity(DynamicObject target, String entry, String name) {
		String baseEntity = fieldSetting("field", entry, name);
		return baseEntity != null && baseEntity.startsWith("@") ? target.getString(baseEntity.substring(1)) : baseEntity;
	}

	private String fieldSetting(String kind, String entry, String name) {
		String path = entry == null ? entityId : entityId + "." + entry;
		String setting = Registry.get(kind + "." + path + "." + name);
		return setting != null ? setting : Registry.get(kind + ".*." + name);
	}

	/**
	 * The entry whose rows hold the field; null for a header field. Without a row, a field of the header is the
	 * header's; on a row, a field of an entry's rows is the entry's, and a field that neither has yet is the main
	 * entry's.
	 */
	private String entryOf(String key, boolean onRow) {
		String name = key.toLowerCase(Locale.ROOT);
		if (isEntry(name)) {
			return null;
		}
		boolean header = type.getProperty(name) != null;
		if (header && !onRow) {
			return null;
		}
		for (String entry : entries()) {
			DynamicProperty property = getEntryEntity(entry).getDynamicObjectType().getProperty(name);
			if (property != null) {
				return entry;
			}
		}
		return header || !onRow ? null : mainEntry();
	}

	private boolean isEntry(String key) {
		return entries().contains(key.toLowerCase(Locale.ROOT));
	}

	/** The entries of the bill: those it holds and the subentries the registry names, the main entry first. */
	private List<String> entries() {
		List<String> entries = new ArrayList<>(Registry.list("entries." + entityId));
		for (IDataEntityProperty property : type.getProperties()) {
			if (property instanceof EntryProp && !entries.contains(property.getName())) {
				entries.add(property.getName());
			}
		}
		entries.sort((a, b) -> Boolean.compare(!MAIN_ENTRY.equals(a), !MAIN_ENTRY.equals(b)));
		for (String subentry : Registry.keysUnder("subentry." + entityId + ".")) {
			entries.add(subentry.toLowerCase(Locale.ROOT));
		}
		return entries;
	}

	private String mainEntry() {
		List<String> entries = entries();
		return entries.isEmpty() ? MAIN_ENTRY : entries.get(0);
	}

	private String subentryParent(String entry) {
		return Registry.get("subentry." + entityId + "." + entry);
	}

	@Override
	public DynamicObject getDataEntity() {
		return dataEntity;
	}

	@Override
	public DynamicObject getDataEntity(boolean includeEntry) {
		return dataEntity;
	}

	@Override
	public MainEntityType getDataEntityType() {
		return type;
	}

	@Override
	public DynamicObjectCollection getEntryEntity(String entryKey) {
		String parent = subentryParent(entryKey.toLowerCase(Locale.ROOT));
		if (parent == null) {
			return dataEntity.getDynamicObjectCollection(entryKey);
		}
		DynamicObjectCollection parentRows = getEntryEntity(parent);
		int parentRow = getEntryCurrentRowIndex(parent);
		if (parentRow < 0 || parentRow >= parentRows.size()) {
			return new DynamicObjectCollection(parentRows.getDynamicObjectType().getEntryType(entryKey));
		}
		return parentRows.get(parentRow).getDynamicObjectCollection(entryKey);
	}

	@Override
	public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
		return getEntryEntity(entryKey).get(rowIndex);
	}

	@Override
	public int getEntryRowCount(String entryKey) {
		return getEntryEntity(entryKey).size();
	}

	@Override
	public int getEntryCurrentRowIndex(String entryKey) {
		Integer row = currentRows.get(entryKey.toLowerCase(Locale.ROOT));
		if (row != null) {
			return row;
		}
		return getEntryRowCount(entryKey) > 0 ? 0 : -1;
	}

	@Override
	public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
		currentRows.put(entryKey.toLowerCase(Locale.ROOT), rowIndex);
	}

	@Override
	public int createNewEntryRow(String entryKey) {
		return batchCreateNewEntryRow(entryKey, 1)[0];
	}

	@Override
	public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
		return insertRows(entryKey, getEntryRowCount(entryKey), rowCount);
	}

	/** Inserts a new row at the index (after the last row where the index is past it). */
	@Override
	public int insertEntryRow(String entryKey, int rowIndex) {
		return insertRows(entryKey, Math.max(0, Math.min(rowIndex, getEntryRowCount(entryKey))), 1)[0];
	}

	private int[] insertRows(String entryKey, int at, int rowCount) {
		DynamicObjectCollection rows = getEntryEntity(entryKey);
		EntryProp entryProp = entryProp(entryKey);
		for (IFormPlugin plugin : new ArrayList<>(plugins)) {
			plugin.beforeAddRow(new BeforeAddRowEventArgs(entryProp, new RowDataEntity[0]));
		}
		int[] indexes = new int[rowCount];
		RowDataEntity[] added = new RowDataEntity[rowCount];
		for (int i = 0; i < rowCount; i++) {
			DynamicObject row = rowDefaults(entryKey, new DynamicObject(rows.getDynamicObjectType()));
			indexes[i] = at + i;
			rows.add(indexes[i], row);
			added[i] = new RowDataEntity(indexes[i], row);
		}
		for (int i = 0; i < rows.size(); i++) {
			rows.get(i).set("seq", i + 1);
		}
		if (rowCount > 0) {
			setEntryCurrentRowIndex(entryKey, indexes[rowCount - 1]);
		}
		dataChanged = true;
		for (IFormPlugin plugin : new ArrayList<>(plugins)) {
			plugin.afterAddRow(new AfterAddRowEventArgs(entryProp, added));
		}
		return indexes;
	}

	/** The row with the registry's defaults of a new row of the entry. */
	private DynamicObject rowDefaults(String entryKey, DynamicObject row) {
		String prefix = "rows." + entityId + "." + entryKey + ".";
		Registry.keysUnder(prefix).forEach(field -> row.set(field, Registry.get(prefix + field)));
		return row;
	}

	@Override
	public void deleteEntryRow(String entryKey, int rowIndex) {
		EntryProp entryProp = entryProp(entryKey);
		BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(entryProp, new int[] { rowIndex });
		for (IFormPlugin plugin : new ArrayList<>(plugins)) {
			plugin.beforeDeleteRow(before);
			if (before.isCancel()) {
				return;
			}
		}
		DynamicObjectCollection rows = getEntryEntity(entryKey);
		rows.remove(rowIndex);
		for (int i = 0; i < rows.size(); i++) {
			rows.get(i).set("seq", i + 1);
		}
		setEntryCurrentRowIndex(entryKey, Math.min(rowIndex, rows.size() - 1));
		dataChanged = true;
		for (IFormPlugin plugin : new ArrayList<>(plugins)) {
			plugin.afterDeleteRow(new AfterDeleteRowEventArgs(entryProp, new int[] { rowIndex }));
		}
	}

	@Override
	public void deleteEntryData(String entryKey) {
		getEntryEntity(entryKey).clear();
		setEntryCurrentRowIndex(entryKey, -1);
		dataChanged = true;
	}

	private EntryProp entryProp(String entryKey) {
		getEntryEntity(entryKey);
		IDataEntityProperty property = subentryParent(entryKey.toLowerCase(Locale.ROOT)) == null
				? type.getProperty(entryKey)
				: getEntryEntity(subentryParent(entryKey.toLowerCase(Locale.ROOT))).getDynamicObjectType()
						.getProperty(entryKey);
		return property instanceof EntryProp ? (EntryProp) property : new EntryProp(entryKey);
	}

	@Override
	public void beginInit() {
		initDepth++;
	}

	@Override
	public void endInit() {
		initDepth = Math.max(0, initDepth - 1);
	}

	@Override
	public boolean getDataChanged() {
		return dataChanged;
	}

	@Override
	public void setDataChanged(boolean dataChanged) {
		this.dataChanged = dataChanged;
	}

	@Override
	public void updateCache() {
	}

	/** Drops the entry rows that hold nothing but their number. */
	@Override
	public void clearNoDataRow() {
		for (String entry : entries()) {
			DynamicObjectCollection rows = getEntryEntity(entry);
			rows.removeIf(FormModel::isEmptyRow);
		}
	}

	@Override
	public void forceClearNoDataRow() {
		clearNoDataRow();
	}

	@Override
	public Object loadReferenceData(DynamicObjectType type, Object pk) {
		return DataStore.find(type.getName(), pk);
	}

	private static boolean isEmptyRow(DynamicObject row) {
		for (IDataEntityProperty property : row.getDataEntityType().getProperties()) {
			String name = property.getName();
			Object value = row.get(name);
			boolean empty = value == null || "".equals(value) || Boolean.FALSE.equals(value)
					|| value instanceof Number && Values.toBigDecimal(value).signum() == 0
					|| value instanceof DynamicObjectCollection && ((DynamicObjectCollection) value).isEmpty();
			if (!"seq".equals(name) && !empty) {
				return false;
			}
		}
		return true;
	}
}
