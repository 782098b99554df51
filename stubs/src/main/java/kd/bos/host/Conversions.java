// Part of the host platform stand-in (kd.bos): conversions (push) from source bills to target bills, as the host's
// conversion service does, from the app registry:
//   convert.<source>.<target>.plugins=<conversion plug-ins>
//   convert.<source>.<target>.srcentry=<source entry>, .tgtentry=<target entry> (billentry where not named)
//   convert.<source>.<target>.head=<target field>:<source field>,...   header fields of the target
//   convert.<source>.<target>.entry=<target field>:<source field>,...  fields of the target's entry rows
//   convert.<source>.<target>.entry.<entry>=<target field>:<source entry>.<field>,...  rows of another entry
//   convert.rule.<rule id>=<source>,<target>                           a conversion rule by its id
// A rule that is a record of botp_crlist (see ConvertMetaServiceHelper) converts only while it is enabled ("1") and
// only its own source and target.
// A source field is a header path ("supplier"), a path in the source entry ("billentry.qty") or, where the header
// has no such field, an entry field by its key ("qty"), or a constant in
// quotes ('pm_purapplybill'). Each chosen source entry row is one source row (a flat record of the fields, a
// reference as its id); the rows of one source bill make one target bill, a target entry row each. The plug-ins hear
// afterBuildQueryParemeter (they may add source fields), afterGetSourceData, afterFieldMapping and afterConvert;
// the target bills are given back unsaved. Each target row carries the source row it was made from: saving its bill
// links them (Links).
package kd.bos.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;

public final class Conversions {

	private Conversions() {
	}

	public static ConvertOperationResult push(PushArgs args) {
		String source = args.getSourceEntityNumber();
		String target = args.getTargetEntityNumber();
		if ((source == null || target == null) && args.getRuleId() != null) {
			String[] rule = Registry.get("convert.rule." + args.getRuleId()).split(",");
			source = rule[0].trim();
			target = rule[1].trim();
		}
		DynamicObject rule = args.getRuleId() == null ? null
				: DataStore.find(ConvertMetaServiceHelper.RULE_ENTITY, args.getRuleId());
		if (rule != null && (!"1".equals(rule.getString("enabled"))
				|| !source.equals(rule.getString("sourceentitynumber"))
				|| !target.equals(rule.getString("targetentitynumber")))) {
			ConvertOperationResult refused = new ConvertOperationResult();
			refused.setSuccess(false);
			refused.setMessage(ResManager.loadKDString("没有可用的转换规则。", "Conversions_0", "bos-botp"));
			return refused;
		}
		String prefix = "convert." + source + "." + target;
		String srcEntry = setting(prefix + ".srcentry", "billentry");
		String tgtEntry = setting(prefix + ".tgtentry", "billentry");
		Map<String, String> head = mapping(prefix + ".head");
		Map<String, String> entry = mapping(prefix + ".entry");
		BillEntityType srcType = (BillEntityType) MetadataServiceHelper.getDataEntityType(source);
		BillEntityType tgtType = (BillEntityType) MetadataServiceHelper.getDataEntityType(target);
		OperateOption option = OperateOption.create();
		args.getCustomParams().forEach(option::setVariableValue);
		List<AbstractConvertPlugIn> plugins = new ArrayList<>();
		for (String className : Registry.list(prefix + ".plugins")) {
			AbstractConvertPlugIn plugin = Registry.create(className);
			plugin.initialize(srcType, tgtType, option);
			plugins.add(plugin);
		}

		List<String> fields = new ArrayList<>(List.of("id", "billno", srcEntry + ".id"));
		for (String field : head.values()) {
			addField(fields, field);
		}
		for (String field : entry.values()) {
			addField(fields, field);
		}
		AfterBuildQueryParemeterEventArgs query = new AfterBuildQueryParemeterEventArgs(fields);
		plugins.forEach(plugin -> plugin.afterBuildQueryParemeter(query));

		DynamicObjectType rowType = new DynamicObjectType(source + "_convertrow");
		Map<String, DynamicProperty> fldProperties = new LinkedHashMap<>();
		for (String field : fields) {
			fldProperties.put(field, rowType.getOrAddProperty(field.replace('.', '_')));
		}
		Map<String, String> referenced = new HashMap<>();
		Map<Object, List<DynamicObject>> rowsByBill = new LinkedHashMap<>();
		for (ListSelectedRow selected : args.getSelectedRows()) {
			DynamicObject bill = DataStore.find(source, selected.getPrimaryKeyValue());
			if (bill == null) {
				continue;
			}
			for (DynamicObject entryRow : bill.getDynamicObjectCollection(srcEntry)) {
				if (selected.getEntryPrimaryKeyValue() != null
						&& !Values.equal(selected.getEntryPrimaryKeyValue(), entryRow.getPkValue())) {
					continue;
				}
				DynamicObject row = new DynamicObject(rowType);
				for (String field : fields) {
					Object value = Query.value(bill, Map.of(srcEntry, entryRow), field);
					if (!field.contains(".") && bill.getDataEntityType().getProperty(field) == null) {
						value = Values.plain(entryRow.get(field));
					}
					Object held = field.startsWith(srcEntry + ".") ? entryRow.get(field.substring(srcEntry.length() + 1))
							: bill.get(field);
					if (held instanceof DynamicObject) {
						referenced.put(field, ((DynamicObject) held).getDataEntityType().getName());
					}
					row.set(fldProperties.get(field).getName(), value);
				}
				rowsByBill.computeIfAbsent(bill.getPkValue(), pk -> new ArrayList<>()).add(row);
			}
		}
		List<DynamicObject> sourceRows = new ArrayList<>();
		rowsByBill.values().forEach(sourceRows::addAll);
		AfterGetSourceDataEventArgs sourceData = new AfterGetSourceDataEventArgs(fldProperties, sourceRows);
		plugins.forEach(plugin -> plugin.afterGetSourceData(sourceData));

		ExtendedDataEntitySet targets = new ExtendedDataEntitySet();
		for (Map.Entry<Object, List<DynamicObject>> byBill : rowsByBill.entrySet()) {
			List<DynamicObject> rows = byBill.getValue();
			DynamicObject bill = new DynamicObject(tgtType);
			map(bill, rows.get(0), head, fldProperties, referenced);
			mapEntries(prefix, DataStore.find(source, byBill.getKey()), bill);
			DynamicObjectCollection targetRows = bill.getDynamicObjectCollection(tgtEntry);
			for (DynamicObject row : rows) {
				DynamicObject targetRow = targetRows.addNew();
				map(targetRow, row, entry, fldProperties, referenced);
				Links.mark(targetRow, source, srcEntry, row.get("id"), row.get(fldProperties.get(srcEntry + ".id")));
			}
			ExtendedDataEntity extended = new ExtendedDataEntity(bill, targets.getAll().size());
			extended.putValue("ConvertSource", rows);
			targets.add(extended);
		}
		AfterFieldMappingEventArgs mapping = new AfterFieldMappingEventArgs(targets, fldProperties);
		plugins.forEach(plugin -> plugin.afterFieldMapping(mapping));
		AfterConvertEventArgs converted = new AfterConvertEventArgs(targets, fldProperties);
		plugins.forEach(plugin -> plugin.afterConvert(converted));

		ConvertOperationResult result = new ConvertOperationResult();
		for (ExtendedDataEntity extended : targets.FindByEntityKey(target)) {
			result.getTargets().add(extended.getDataEntity());
		}
		return result;
	}

	/** The base data entity of a reference field of the target: its property's, else the registry's for the field. */
	private static String baseEntity(DynamicObject target, String field) {
		DynamicProperty property = target.getDataEntityType().getProperty(field);
		if (property instanceof kd.bos.entity.property.BasedataProp) {
			return ((kd.bos.entity.property.BasedataProp) property).getBaseEntityId();
		}
		return Registry.get("field.*." + field);
	}

	private static void addField(List<String> fields, String field) {
		if (!field.startsWith("'") && !fields.contains(field)) {
			fields.add(field);
		}
	}

	/** Sets the target's mapped fields from the source row: a reference from its id, a constant as written. */
	private static void map(DynamicObject target, DynamicObject row, Map<String, String> mapping,
			Map<String, DynamicProperty> fldProperties, Map<String, String> referenced) {
		for (Map.Entry<String, String> field : mapping.entrySet()) {
			String sourceField = field.getValue();
			if (sourceField.startsWith("'")) {
				target.set(field.getKey(), sourceField.substring(1, sourceField.length() - 1));
				continue;
			}
			Object value = row.get(fldProperties.get(sourceField));
			String entity = referenced.get(sourceField);
			if (entity == null) {
				entity = baseEntity(target, field.getKey());
			}
			target.set(field.getKey(), entity != null && value != null ? DataStore.find(entity, value) : value);
		}
	}

	/**
	 * Each row of another entry of the source bill (the one its source fields name) as a row of the target entry
	 * that the key names: a reference as its record, a constant as written.
	 */
	private static void mapEntries(String prefix, DynamicObject source, DynamicObject target) {
		for (String tgtEntry : Registry.keysUnder(prefix + ".entry.")) {
			Map<String, String> fields = mapping(prefix + ".entry." + tgtEntry);
			String srcEntry = fields.values().stream().filter(field -> field.contains(".")).findFirst().get()
					.split("\\.")[0];
			for (DynamicObject srcRow : source.getDynamicObjectCollection(srcEntry)) {
				DynamicObject row = target.getDynamicObjectCollection(tgtEntry).addNew();
				fields.forEach((field, from) -> row.set(field, from.startsWith("'") ? from.substring(1, from.length() - 1)
						: srcRow.get(from.substring(srcEntry.length() + 1))));
			}
		}
	}

	private static Map<String, String> mapping(String key) {
		Map<String, String> mapping = new LinkedHashMap<>();
		for (String pair : Registry.list(key)) {
			int colon = pair.indexOf(':');
			mapping.put(pair.substring(0, colon).trim(), pair.substring(colon + 1).trim());
		}
		return mapping;
	}

	private static String setting(String key, String fallback) {
		String value = Registry.get(key);
		return value == null ? fallback : value;
	}
}
