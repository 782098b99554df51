// Replacement for the outsourcing manufacturing app's stock plan service (cloud "mmc", app "om", service
// "IMftstockplanService") that outsourcing requisitions and orders call after their operations: an audited bill's
// rows of manufacturing order rows (mftorderid, mftorderentryid) get a stock plan each (om_mftstockplan: srcbillid,
// srcbillentryid, mftorderid, mftorderentryid, material, qty); unaudit and delete drop them. A row of a
// manufacturing order row that is not there (a row of om_mftorder's treeentryentity) gives back an error.
package kd.mmc.om.mservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.host.DataStore;
import kd.bos.host.Values;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class MftstockplanService {

	private static final String PLAN = "om_mftstockplan";

	/** Makes or drops the stock plans of the bills' rows for the operation; an error, or null. */
	public ErrorCode createMftstockplan(DynamicObject[] bills, String operation) {
		boolean make = "audit".equals(operation);
		if (!make && !"unaudit".equals(operation) && !"delete".equals(operation)) {
			return null;
		}
		for (DynamicObject bill : bills) {
			for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
				long mftEntryId = row.getLong("mftorderentryid");
				if (mftEntryId == 0L) {
					continue;
				}
				if (!QueryServiceHelper.exists("om_mftorder",
						new QFilter("treeentryentity.id", "=", mftEntryId).toArray())) {
					return new ErrorCode("createMftstockplan", String.format(ResManager.loadKDString(
							"委外工单分录%s不存在。", "MftstockplanService_0", "mmc-om"), mftEntryId));
				}
				Object rowId = row.getPkValue();
				DataStore.find(PLAN, plan -> Values.equal(plan.get("srcbillentryid"), rowId))
						.forEach(plan -> DataStore.delete(PLAN, plan.getPkValue()));
				if (make) {
					DataStore.save(plan(bill, row));
				}
			}
		}
		return null;
	}

	private static DynamicObject plan(DynamicObject bill, DynamicObject row) {
		DynamicObject plan = new DynamicObject(MetadataServiceHelper.getDataEntityType(PLAN));
		plan.set("srcbillid", bill.getPkValue());
		plan.set("srcbillentryid", row.getPkValue());
		plan.set("mftorderid", row.getLong("mftorderid"));
		plan.set("mftorderentryid", row.getLong("mftorderentryid"));
		plan.set("material", row.get("material"));
		plan.set("qty", row.getBigDecimal("qty"));
		return plan;
	}
}
