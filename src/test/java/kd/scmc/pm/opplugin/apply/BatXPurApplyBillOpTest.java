/*
 * Drives the batch change bill for purchase requisitions through its operations. It checks both
 * the validator messages and the changestatus left on the linked requisition. requisition saves a
 * requisition with one row of quantity 10 and joined base quantity 2. change builds an unsaved
 * batch change bill whose row points at that row by bill and entry id, and addRow appends more
 * such rows. The org, material and unit are saved once in boot and shared by every test, while
 * each test makes its own requisitions, so one test's change statuses are not read by another.
 */
package kd.scmc.pm.opplugin.apply;

import static kd.scmc.pm.HostFixture.messages;
import static kd.scmc.pm.HostFixture.n;
import static kd.scmc.pm.HostFixture.object;
import static kd.scmc.pm.HostFixture.operate;
import static kd.scmc.pm.HostFixture.row;
import static kd.scmc.pm.HostFixture.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.pm.HostFixture;
import kd.scmc.pm.validation.apply.BatXPurApplyBillIsZeroValidator;
import kd.scmc.pm.validation.apply.BatXPurApplyBillSrcBillValidator;
import kd.scmc.pm.validation.apply.BatXPurApplyBillUniqueValidator;

/**
 * The batch change of purchase requisitions: its operations, the validators they add, and the change status they
 * leave on the requisitions.
 */
class BatXPurApplyBillOpTest {

	private static DynamicObject org;
	private static DynamicObject material;
	private static DynamicObject unit;

	@BeforeAll
	static void boot() {
		HostFixture.boot();
		org = saved("bos_org", "number", "ORG-BX");
		material = saved("bd_material", "number", "M-BX");
		unit = saved("bd_measureunits", "number", "PCS");
	}

	/**
	 * Returns the saved bill, whose first row's key the change rows refer to, so addRow must be
	 * given this returned object.
	 */
	private static DynamicObject requisition(String billStatus, String version) {
		DynamicObject bill = object("pm_purapplybill", "org", org, "billstatus", billStatus, "changestatus", "A",
				"cancelstatus", "A", "closestatus", "A", "version", version);
		row(bill, "billentry", "material", material, "unit", unit, "qty", n("10"), "joinbaseqty", n("2"),
				"rowclosestatus", "A");
		return HostFixture.save(bill);
	}

	private static DynamicObject change(DynamicObject requisition, String afterQty) {
		DynamicObject bill = object("pm_batxpurapplybill", "org", org, "billstatus", "A");
		addRow(bill, requisition, afterQty);
		return bill;
	}

	/**
	 * Sets both afterqty and afterbaseqty to afterQty against an original quantity of 10.
	 */
	private static DynamicObject addRow(DynamicObject bill, DynamicObject requisition, String afterQty) {
		DynamicObject source = requisition.getDynamicObjectCollection("billentry").get(0);
		return row(bill, "entryentity", "xsbillid", requisition.getPkValue(), "xsbillentryid", source.getPkValue(),
				"changestatus", "A", "material", material, "unit", unit, "qty", n("10"), "afterqty", n(afterQty),
				"afterbaseqty", n(afterQty));
	}

	/**
	 * Reads the stored requisition rather than the in-memory one, since the operations write the
	 * saved bill.
	 */
	private static String changeStatus(DynamicObject requisition) {
		return BusinessDataServiceHelper.loadSingleFromCache(requisition.getPkValue(), "pm_purapplybill")
				.getString("changestatus");
	}

	@Test
	void submitMarksTheRequisitionChangingAndUnsubmitRestoresIt() {
		// Submit moves the requisition's changestatus from A to B, and unsubmit puts it back to A.
		DynamicObject requisition = requisition("C", null);
		DynamicObject change = change(requisition, "8");

		assertTrue(operate("save", "pm_batxpurapplybill", change).isSuccess());
		OperationResult submitted = operate("submit", "pm_batxpurapplybill", change);

		assertTrue(submitted.isSuccess(), () -> submitted.getAllErrorOrValidateInfo().toString());
		assertEquals("B", changeStatus(requisition));
		assertTrue(operate("unsubmit", "pm_batxpurapplybill", change).isSuccess());
		assertEquals("A", changeStatus(requisition));
	}

	@Test
	void unauditLeavesARequisitionOfALaterVersionChanged() {
		// The requisition starts at version 2 and changestatus A; unaudit of the change leaves it
		// at C.
		DynamicObject requisition = requisition("C", "2");
		DynamicObject change = change(requisition, "8");

		assertTrue(operate("unaudit", "pm_batxpurapplybill", change).isSuccess());

		assertEquals("C", changeStatus(requisition));
	}

	@Test
	void saveChecksTheQuantityTheRowsAndTheRequisition() {
		// Row 1 asks for 0, which the zero check rejects and the source check also rejects, as 0
		// is below the joined quantity 2. Row 2's 3 clears that limit but points at the same
		// requisition row, which the uniqueness check rejects. The requisition's status A fails
		// the audited-only rule.
		DynamicObject unaudited = requisition("A", null);
		DynamicObject change = change(unaudited, "0");
		addRow(change, unaudited, "3");

		OperationResult result = operate("save", "pm_batxpurapplybill", change);

		assertFalse(result.isSuccess());
		assertEquals(List.of("变更明细第1行，变更后数量不能为0，请修改。"), messages(result, BatXPurApplyBillIsZeroValidator.class));
		assertEquals(List.of("存在变更明细多行关联同一采购申请单行，请修改。"), messages(result, BatXPurApplyBillUniqueValidator.class));
		List<String> source = messages(result, BatXPurApplyBillSrcBillValidator.class);
		assertTrue(source.contains("变更明细第1行，原单据状态不是已审核，无法变更。"), source::toString);
		assertTrue(source.contains("变更明细第1行，变更后数量必须大于等于原单据“关联数量”，请修改。"), source::toString);
	}

	@Test
	void onlyTheChosenRowsAreCheckedAgainstTheRequisition() {
		DynamicObject unaudited = requisition("A", null);
		DynamicObject change = change(unaudited, "8");
		// The change is stored first. The selectRows option then narrows the save's source check,
		// so the unaudited requisition raises no error.
		HostFixture.save(change);
		OperateOption option = OperateOption.create();
		option.setVariableValue("selectRows", "1");

		OperationResult result = operate("save", "pm_batxpurapplybill", option, change);

		assertTrue(result.isSuccess(), () -> result.getAllErrorOrValidateInfo().toString());
	}

	@Test
	void aRequisitionRowInAnotherOpenChangeCannotBeChangedAgain() {
		DynamicObject requisition = requisition("C", null);
		// The first change is saved but never made effective, so it still holds the requisition
		// row.
		assertTrue(operate("save", "pm_batxpurapplybill", change(requisition, "8")).isSuccess());

		OperationResult result = operate("save", "pm_batxpurapplybill", change(requisition, "7"));

		assertEquals(List.of("变更明细第1行，系统已存在未生效的采购申请单行，请修改。"),
				messages(result, BatXPurApplyBillUniqueValidator.class));
	}
	@Test
	void aBatchChangeTakesEffectOnItsRequisitionRow() {
		DynamicObject requisition = requisition("C", null);
		// The first row gets price 2 and a second row of 4 x 5 is added before saving, so the
		// expected total after the change is 8 x 2 + 4 x 5 = 36.
		requisition.getDynamicObjectCollection("billentry").get(0).set("price", n("2"));
		row(requisition, "billentry", "material", material, "unit", unit, "qty", n("4"), "price", n("5"),
				"rowclosestatus", "A");
		DynamicObject change = change(HostFixture.save(requisition), "8");

		HostFixture.operateAll("pm_batxpurapplybill", change, "save", "submit", "audit", "valid");

		// The requisition is reloaded from storage only after save, submit, audit and valid have
		// all run.
		DynamicObject changed = BusinessDataServiceHelper.loadSingle(requisition.getPkValue(), "pm_purapplybill");
		// compareTo ignores the stored scale, unlike BigDecimal equals.
		assertEquals(0, n("8").compareTo(changed.getDynamicObjectCollection("billentry").get(0).getBigDecimal("qty")));
		assertEquals(0, n("36").compareTo(changed.getBigDecimal("totalallamount")));
		// Taking effect also sets the version, unset before, to 2, and leaves changestatus at C.
		assertEquals("2", changed.getString("version"));
		assertEquals("C", changed.getString("changestatus"));
	}
}
