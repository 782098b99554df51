// Replacement for the supply-chain base module's change model (kd.mpscmm.msbd.changemodel): a batch change bill
// (pm_batx<bill>) taking effect (valid). Each of its normal rows (changestatus A), of those chosen where some are,
// writes its after-fields (after<field>) onto the row (entry billentry) of its source bill (xsbillid, xsbillentryid)
// and has taken effect (changestatus B); each source bill then takes effect as after a change bill.
package kd.mpscmm.msbd.changemodel.opplugin;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.changemodel.business.helper.BatXBillHelper;
import kd.mpscmm.msbd.changemodel.common.enums.BatChangeStatusEnum;

public class BatXBillValidOp extends AbstractOperationServicePlugIn {

	private static final String AFTER = "after";

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		Set<Long> chosen = BatXBillHelper.getSelectRows(getOption());
		Map<Long, DynamicObject> sources = new LinkedHashMap<>();
		for (DynamicObject bill : e.getDataEntities()) {
			String sourceEntity = bill.getDataEntityType().getName().replace("batx", "");
			for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
				if (!BatChangeStatusEnum.NORMAL.getValue().equals(row.getString("changestatus"))
						|| !chosen.isEmpty() && !chosen.contains(row.getLong("id"))) {
					continue;
				}
				DynamicObject source = sources.computeIfAbsent(row.getLong("xsbillid"),
						id -> BusinessDataServiceHelper.loadSingle(id, sourceEntity));
				for (DynamicObject target : source.getDynamicObjectCollection("billentry")) {
					if (target.getLong("id") == row.getLong("xsbillentryid")) {
						for (IDataEntityProperty property : row.getDynamicObjectType().getProperties()) {
							String name = property.getName();
							if (name.startsWith(AFTER) && name.length() > AFTER.length()) {
								target.set(name.substring(AFTER.length()), row.get(name));
							}
						}
					}
				}
				row.set("changestatus", BatChangeStatusEnum.EFFECTED.getValue());
			}
			SaveServiceHelper.save(new DynamicObject[] { bill });
		}
		sources.values().forEach(XBillOp::takeEffectOn);
	}
}
