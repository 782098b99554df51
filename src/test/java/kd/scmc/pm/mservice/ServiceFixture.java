package kd.scmc.pm.mservice;

import static kd.scmc.pm.HostFixture.material;
import static kd.scmc.pm.HostFixture.n;
import static kd.scmc.pm.HostFixture.object;
import static kd.scmc.pm.HostFixture.row;
import static kd.scmc.pm.HostFixture.save;
import static kd.scmc.pm.HostFixture.saved;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * The app's services called by name as other apps call them, and the purchase orders they work on.
 */
final class ServiceFixture {

	private ServiceFixture() {
	}

	/** Calls the purchase app's service by its name. */
	@SuppressWarnings("unchecked")
	static <T> T call(String service, String method, Object... args) {
		return (T) DispatchServiceHelper.invokeBizService("scmc", "pm", service, method, args);
	}

	/** A new organisation. */
	static DynamicObject org() {
		return saved("bos_org", "number", "ORG-" + DataStore.newId());
	}

	/** A unit that keeps the decimals. */
	static DynamicObject unit(int precision) {
		return saved("bd_measureunits", "number", "U-" + DataStore.newId(), "precision", precision);
	}

	/**
	 * A stored order of one line (10 boxes of a new material, 100 base units, 1000 with tax; a box of two decimals
	 * holds 10 base units of none) settled by the organisation, with a prepaid payment plan row of 300 and another of
	 * 700.
	 */
	static DynamicObject order(DynamicObject settleOrg) {
		DynamicObject baseUnit = unit(0);
		DynamicObject unit = unit(2);
		DynamicObject material = material("MAT-" + DataStore.newId(), baseUnit, unit, "10");
		DynamicObject order = object("pm_purorderbill", "billno", "PO-" + DataStore.newId(), "billstatus", "C",
				"totalallamount", n("1000"));
		row(order, "billentry", "material", material, "materialmasterid", material.getDynamicObject("masterid"),
				"unit", unit, "baseunit", baseUnit, "qty", n("10"), "baseqty", n("100"), "amountandtax", n("1000"),
				"entrysettleorg", settleOrg);
		row(order, "purbillentry_pay", "payamount", n("300"), "isprepay", true);
		row(order, "purbillentry_pay", "payamount", n("700"), "isprepay", false);
		return save(order);
	}

	/** A map of the keys and values given in turn. */
	static Map<String, Object> map(Object... values) {
		Map<String, Object> map = new HashMap<>();
		for (int i = 0; i < values.length; i += 2) {
			map.put((String) values[i], values[i + 1]);
		}
		return map;
	}

	static DynamicObject reload(DynamicObject bill) {
		return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), bill.getDataEntityType().getName());
	}

	static DynamicObject line(DynamicObject bill, String entry, int index) {
		return bill.getDynamicObjectCollection(entry).get(index);
	}

	/** What a finance app writes back for a row of the order (an order line or a payment plan row). */
	static Map<String, Object> writeBack(DynamicObject order, Object entryId, DynamicObject settleOrg, String amount,
			String baseQty) {
		Map<String, Object> param = new HashMap<>();
		param.put("mainbillentity", "pm_purorderbill");
		param.put("mainbillid", order.getPkValue());
		param.put("mainbillentryid", entryId);
		param.put("settleorgid", settleOrg.getPkValue());
		param.put("amount", amount == null ? null : n(amount));
		param.put("baseqty", baseQty == null ? null : n(baseQty));
		return param;
	}
}
