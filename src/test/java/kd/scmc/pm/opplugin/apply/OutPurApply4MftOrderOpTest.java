/*
 * Tests that auditing an outsourcing requisition pushed from a manufacturing order creates stock
 * plans tied to that requisition, that unauditing removes them, and that a requisition naming a
 * missing manufacturing order row fails audit. Every requisition is built by the requisition
 * helper, which saves a manufacturing order, pushes it and saves the result. The plans helper
 * reads plans back by source bill id. The host is booted once before any test runs.
 */
package kd.scmc.pm.opplugin.apply;

import static kd.scmc.pm.HostFixture.operate;
import static kd.scmc.pm.HostFixture.saved;
import static kd.scmc.pm.OmFixture.mftOrder;
import static kd.scmc.pm.OmFixture.push;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.pm.HostFixture;

/**
 * Outsourcing requisitions of manufacturing orders: their stock plans follow their operations.
 */
class OutPurApply4MftOrderOpTest {

	@BeforeAll
	static void boot() {
		HostFixture.boot();
	}

	/**
	 * Saves a manufacturing order whose material is numbered after it, pushes it to a purchase
	 * requisition and keeps the first pushed bill. It then saves that bill under a derived number
	 * (MO-A1 gives MO-A1-PR) with the business type of the given number.
	 */
	private static DynamicObject requisition(String mftNo, String bizType) {
		DynamicObject mft = mftOrder(mftNo, saved("bd_materialpurchaseinfo", "number", mftNo + "-M"), "4", null);
		DynamicObject requisition = push("om_mftorder", "pm_purapplybill", mft).get(0);
		requisition.set("billno", mftNo + "-PR");
		requisition.set("biztype", saved("bd_biztype", "number", bizType));
		return HostFixture.save(requisition);
	}

	/**
	 * Loads every stock plan whose source bill id is the requisition's primary key, so an empty
	 * array means the requisition has no plans.
	 */
	private static DynamicObject[] plans(DynamicObject requisition) {
		return BusinessDataServiceHelper.load("om_mftstockplan", "*",
				new QFilter[] { new QFilter("srcbillid", "=", requisition.getPkValue()) });
	}

	@Test
	void anOutsourcingRequisitionGetsItsStockPlansWhenAuditedAndLosesThemWhenUnaudited() {
		DynamicObject requisition = requisition("MO-A1", "WX110");
		// Built the same way but with another business type, as the control that the assertions
		// expect to get no plan.
		DynamicObject other = requisition("MO-A2", "110");

		OperationResult audited = operate("audit", "pm_purapplybill", requisition);
		operate("audit", "pm_purapplybill", other);

		assertTrue(audited.isSuccess(), audited::getMessage);
		assertEquals(1, plans(requisition).length);
		// The single plan carries the manufacturing order row id that the requisition's first row
		// names.
		assertEquals(requisition.getDynamicObjectCollection("billentry").get(0).getLong("mftorderentryid"),
				plans(requisition)[0].getLong("mftorderentryid"));
		assertEquals(0, plans(other).length);
		operate("unaudit", "pm_purapplybill", requisition);
		// Unauditing the same requisition deletes the plan its audit made.
		assertEquals(0, plans(requisition).length);
	}

	@Test
	void aRequisitionOfAManufacturingOrderRowThatIsNotThereIsNotAudited() {
		DynamicObject requisition = requisition("MO-A3", "4011");
		// Points the row at an id under which no manufacturing order row is saved, so audit must
		// refuse it, and the expected message embeds that id.
		requisition.getDynamicObjectCollection("billentry").get(0).set("mftorderentryid", 42L);
		HostFixture.save(requisition);

		OperationResult result = operate("audit", "pm_purapplybill", requisition);

		assertFalse(result.isSuccess());
		assertEquals("委外工单分录42不存在。", result.getMessage());
		// The refused audit leaves the stored bill status exactly as the save left it.
		assertEquals("", BusinessDataServiceHelper.loadSingle(requisition.getPkValue(), "pm_purapplybill")
				.getString("billstatus"));
	}
}
