// Stand-in for the host platform's conversion service (kd.bos): pushes selected rows of source bills to new target
// bills by the rule named (a record of botp_crlist, enabled "1", for the pair of entities). Each source bill gives one
// target bill that takes its header's values; each selected row of its entry gives a row of the target's entry of the
// same name, which takes the row's values, by field name, and its link to the source (srcbillentity, srcbillid,
// srcbillentryid, srcbillnumber). The targets are not saved.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.host.DataStore;
import kd.bos.host.Values;
import kd.bos.servicehelper.MetadataServiceHelper;

public class ConvertServiceHelper {

	private static final List<String> NOT_CONVERTED = List.of("id", "seq", "billno", "billstatus");

	public static ConvertOperationResult push(PushArgs args) {
		DynamicObject rule = args.getRuleId() == null ? null
				: DataStore.find(ConvertMetaServiceHelper.RULE_ENTITY, args.getRuleId());
		if (rule == null || !"1".equals(rule.getString("enabled"))
				|| !args.getSourceEntityNumber().equals(rule.getString("sourceentitynumber"))
				|| !args.getTargetEntityNumber().equals(rule.getString("targetentitynumber"))) {
			String message = ResManager.loadKDString("没有可用的转换规则。", "ConvertServiceHelper_0", "bos-botp");
			return new ConvertOperationResult(false, message, new ArrayList<>());
		}
		Map<Object, DynamicObject> targets = new LinkedHashMap<>();
		for (ListSelectedRow selected : args.getSelectedRows()) {
			DynamicObject source = DataStore.find(args.getSourceEntityNumber(), selected.getPrimaryKeyValue());
			if (source == null) {
				continue;
			}
			DynamicObject target = targets.computeIfAbsent(source.getPkValue(), pk -> {
				DynamicObject bill = new DynamicObject(
						MetadataServiceHelper.getDataEntityType(args.getTargetEntityNumber()));
				copy(source, bill);
				return bill;
			});
			String entry = selected.getEntryEntityKey();
			for (DynamicObject sourceRow : source.getDynamicObjectCollection(entry)) {
				if (Values.equal(sourceRow.getPkValue(), selected.getEntryPrimaryKeyValue())) {
					DynamicObject row = target.getDynamicObjectCollection(entry).addNew();
					copy(sourceRow, row);
					row.set("srcbillentity", args.getSourceEntityNumber());
					row.set("srcbillid", source.getPkValue());
					row.set("srcbillentryid", sourceRow.getPkValue());
					row.set("srcbillnumber", source.getString("billno"));
				}
			}
		}
		return new ConvertOperationResult(true, "", new ArrayList<>(targets.values()));
	}

	/** The values of the fields, not the entries, the id, the number or the status. */
	private static void copy(DynamicObject source, DynamicObject target) {
		for (IDataEntityProperty property : source.getDataEntityType().getProperties()) {
			Object value = source.get(property.getName());
			if (!NOT_CONVERTED.contains(property.getName()) && !(value instanceof DynamicObjectCollection)) {
				target.set(property.getName(), value);
			}
		}
	}
}
