/*
 * Exercises the purchase order's change-bill and batch-change validators and the change taking
 * effect. Each test builds unsaved bills with object and row, runs one or more HostFixture
 * operations, and compares the messages of a single validator class with exact text. The static
 * base data is saved once in boot and read by sourceOrder and batchRow, so boot must run before
 * either is called. sourceOrder saves a new order on every call, so tests do not share order
 * state.
 */
package kd.scmc.pm.validation.order;

import static kd.scmc.pm.HostFixture.date;
import static kd.scmc.pm.HostFixture.messages;
import static kd.scmc.pm.HostFixture.n;
import static kd.scmc.pm.HostFixture.object;
import static kd.scmc.pm.HostFixture.operate;
import static kd.scmc.pm.HostFixture.row;
import static kd.scmc.pm.HostFixture.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.pm.HostFixture;

/**
 * The validators of the purchase order's change bills: the change bill, the batch change bill, and their taking
 * effect on the orders.
 */
class PurOrderChangeValidatorsTest {

	/**
	 * Saved once in boot and read by sourceOrder and batchRow; the tests only read these objects.
	 */
	private static DynamicObject org;
	private static DynamicObject material;
	private static DynamicObject unit;
	private static DynamicObject currency;

	@BeforeAll
	static void boot() {
		HostFixture.boot();
		org = saved("bos_org", "number", "ORG-X");
		material = saved("bd_material", "number", "M-X");
		unit = saved("bd_measureunits", "number", "EA", "precision", 2, "precisionaccount", "1");
		currency = saved("bd_currency", "number", "CNY", "amtprecision", 2, "priceprecision", 4);
	}

	/** An audited purchase order with one row of 10 at 10 with no tax, partly received and paid. */
	private static DynamicObject sourceOrder() {
		// Header values: exchange rate 1, no tax, and nothing paid yet, so the row amounts below
		// are simply quantity times price.
		DynamicObject order = object("pm_purorderbill", "org", org, "billstatus", "C", "changestatus", "A",
				"cancelstatus", "A", "closestatus", "A", "isvirtualbill", false, "exchangerate", n("1"),
				"exchangetype", "0", "settlecurrency", currency, "currency", currency, "istax", false, "biztime",
				date("2026-03-01"), "inputamount", false, "paidallamount", n("0"));
		// The ordered quantity is 10, of which joinbaseqty 6 is already received. The take-effect
		// and batch tests below change the quantity against this 6.
		DynamicObject line = row(order, "billentry", "material", material, "unit", unit, "baseunit", unit, "qty",
				n("10"), "baseqty", n("10"), "price", n("10"), "priceandtax", n("10"), "taxrate", n("0"),
				"discounttype", "NULL", "discountrate", n("0"), "rowclosestatus", "A", "iscontrolqty", false,
				"receiverateup", n("0"), "joinbaseqty", n("6"), "joinpayablepriceqty", n("0"),
				"iscontrolamountup", false, "amountup", n("100"), "joinamount", n("0"), "performamount", n("0"),
				"amountandtax", n("100"));
		// The two delivery plan rows add up to the ordered 10. Only the second row, planned 4, has
		// a received quantity (2), so cutting that row to zero is what the batch tests refuse.
		row(line, "purbillentry_deliver", "planqty", n("6"), "planreceiveqty", n("0"));
		row(line, "purbillentry_deliver", "planqty", n("4"), "planreceiveqty", n("2"));
		// The payment plan is 100, of which joinpayamount 20 is already paid. The take-effect test
		// lowers it to 10, below this paid amount.
		row(order, "purbillentry_pay", "payamount", n("100"), "joinpayamount", n("20"), "isprepay", false,
				"payrate", n("100"));
		return HostFixture.save(order);
	}

	@Test
	void aChangeBillCannotEmptyARowOrCancelAllRows() {
		// With line deletion disabled, a row marked "C" with quantity 0 is still reported as
		// empty. Because both rows are "C", the bill is also refused as cancelling every row.
		HostFixture.billParameter("pm_xpurorderbill", "isenabledeleteline", false);
		DynamicObject change = object("pm_xpurorderbill");
		row(change, "billentry", "qty", n("0"), "entrychangetype", "C");
		row(change, "billentry", "qty", n("3"), "entrychangetype", "C");

		List<String> found = messages(operate("submit", "pm_xpurorderbill", change), XPurorderSubmitValidator.class);

		assertEquals(List.of("请填写“物料明细”第1行“数量”。", "物料明细不允许全部取消。"), found);
	}

	@Test
	void withCancelledRowsDeletedOnlyEmptiedRowsOfOrderedQuantityAreRefused() {
		// With deletion enabled, the wording of the quantity message changes, so the exact text
		// asserted below depends on this parameter.
		HostFixture.billParameter("pm_xpurorderbill", "isenabledeleteline", true);
		HostFixture.billParameter("pm_purorderbill", "isenablexspurorderbill", true);
		DynamicObject source = sourceOrder();
		Object sourceRow = source.getDynamicObjectCollection("billentry").get(0).getPkValue();
		DynamicObject change = object("pm_xpurorderbill");
		// Rows 1 ("B", pointing at the order row) and 2 ("A") are reported, but the cancelled row
		// 3 ("C") is not, although all three have quantity 0.
		row(change, "billentry", "qty", n("0"), "entrychangetype", "B", "entrysrcid", sourceRow);
		row(change, "billentry", "qty", n("0"), "entrychangetype", "A");
		row(change, "billentry", "qty", n("0"), "entrychangetype", "C");

		List<String> found = messages(operate("submit", "pm_xpurorderbill", change), XPurorderSubmitValidator.class);
		DynamicObject added = object("pm_xpurorderbill");
		// Giving the changed row a quantity of 3 leaves only the zero-quantity added row reported.
		row(added, "billentry", "qty", n("3"), "entrychangetype", "B", "entrysrcid", sourceRow);
		row(added, "billentry", "qty", n("0"), "entrychangetype", "A");
		List<String> onlyAdded = messages(operate("submit", "pm_xpurorderbill", added), XPurorderSubmitValidator.class);

		assertEquals(List.of("请填写“物料明细”第1行:数量。", "请填写“物料明细”第2行:数量。"), found);
		assertEquals(List.of("请填写“物料明细”第2行:数量。"), onlyAdded);
	}

	@Test
	void aChangeTakesEffectOnlyAboveWhatTheOrderHasDone() {
		DynamicObject source = sourceOrder();
		// Three refusals are expected. The new quantity 5 is below the order's received 6, and the
		// new payment 10 is below the paid 20.
		DynamicObject change = object("pm_xpurorderbill", "billno", "X1", "activestatus", "A", "billstatus", "C",
				"sourceid", source.getPkValue(), "totalallamount", n("50"));
		row(change, "billentry", "entrychangetype", "B", "sourceentryid",
				source.getDynamicObjectCollection("billentry").get(0).getPkValue(), "qty", n("5"), "receivebaseqtyup",
				n("5"));
		row(change, "purbillentry_pay", "payentrychangetype", "B", "sourcepayentryid",
				source.getDynamicObjectCollection("purbillentry_pay").get(0).getPkValue(), "payamount", n("10"));
		// Already marked as effective ("B"), so taking effect again is refused with the first
		// expected message.
		DynamicObject active = object("pm_xpurorderbill", "activestatus", "B", "billstatus", "C", "sourceid",
				source.getPkValue());

		// Both bills go through one "valid" call. Their messages are collected together, in the
		// order asserted below.
		OperationResult result = operate("valid", "pm_xpurorderbill", change, active);

		assertEquals(List.of("单据已生效，不能重复生效。", "物料明细第1行变更后的数量必须大于订单的已执行数量。",
				"付款计划第1行订单变更后的付款金额必须大于订单的已执行金额。"), messages(result, XPurorderBillActiveValidator.class));
	}

	@Test
	void aBatchChangeBelowTheReceivedQuantityIsRefused() {
		DynamicObject source = sourceOrder();
		DynamicObject change = object("pm_batxpurorderbill", "org", org, "billstatus", "A");
		// After-quantity 5 fails two checks. It is below the received 6, and cutting 10 down to 5
		// empties the plan row of 4 that has 2 received.
		row(change, "entryentity", "xsbillid", source.getPkValue(), "xsbillentryid",
				source.getDynamicObjectCollection("billentry").get(0).getPkValue(), "changestatus", "A", "material",
				material, "unit", unit, "qty", n("10"), "afterqty", n("5"), "afterbaseqty", n("5"));

		List<String> found = messages(operate("submit", "pm_batxpurorderbill", change),
				BatXPurOrderBillSrcBillValidator.class);
		DynamicObject payable = sourceOrder();
		// Set before the save. The after-quantity 6 then meets the received 6 but falls below this
		// payable 7. Cutting 10 to 6 takes off exactly the plan row of 4, so the delivery-plan
		// message appears again.
		payable.getDynamicObjectCollection("billentry").get(0).set("joinpayablebaseqty", n("7"));
		DynamicObject cut = object("pm_batxpurorderbill", "org", org, "billstatus", "A");
		batchRow(cut, HostFixture.save(payable), "6");
		List<String> planEmptied = messages(operate("submit", "pm_batxpurorderbill", cut),
				BatXPurOrderBillSrcBillValidator.class);

		assertEquals(List.of("变更明细第1行，变更后原单据收货上限数量必须大于等于“关联数量”，请修改。",
				"变更明细第1行，变更后“计划交货数量”为0，“收货数量”大于0，无法变更。"), found);
		assertEquals(List.of("变更明细第1行，变更后原单据数量必须大于等于“关联验收应付数量”，请修改。",
				"变更明细第1行，变更后“计划交货数量”为0，“收货数量”大于0，无法变更。"), planEmptied);
	}

	@Test
	void aBatchChangeOfAnOpenAuditedOrderPasses() {
		// After-quantity 8 is above the received 6, and the test expects the save to succeed.
		DynamicObject source = sourceOrder();
		DynamicObject change = object("pm_batxpurorderbill", "org", org, "billstatus", "A");
		row(change, "entryentity", "xsbillid", source.getPkValue(), "xsbillentryid",
				source.getDynamicObjectCollection("billentry").get(0).getPkValue(), "changestatus", "A", "material",
				material, "unit", unit, "qty", n("10"), "afterqty", n("8"), "afterbaseqty", n("8"));

		OperationResult result = operate("save", "pm_batxpurorderbill", change);

		assertTrue(result.isSuccess(), () -> result.getAllErrorOrValidateInfo().toString());
	}

	@Test
	void aBatchChangeTakesEffectOnlyWhenTheSupplierHasNotRefusedOrLeftItOpen() {
		DynamicObject waiting = object("pm_batxpurorderbill");
		// A single row in "A" is enough to block its bill. The bill whose rows are all "B" is the
		// one success counted below.
		row(waiting, "entryentity", "confirmstatus", "B");
		row(waiting, "entryentity", "confirmstatus", "A");
		DynamicObject confirmed = object("pm_batxpurorderbill");
		row(confirmed, "entryentity", "confirmstatus", "B");

		OperationResult result = operate("valid", "pm_batxpurorderbill", waiting, confirmed);

		assertEquals(List.of("存在变更明细行供应商确认状态为待确认或已拒绝，不能生效。"),
				messages(result, BatXPurOrderBillValidValidator.class));
		assertEquals(1, result.getSuccessPkIds().size());
	}
	/** A row of the batch change that changes the order's first row to the quantity. */
	private static void batchRow(DynamicObject change, DynamicObject order, String afterQty) {
		row(change, "entryentity", "xsbillid", order.getPkValue(), "xsbillentryid",
				order.getDynamicObjectCollection("billentry").get(0).getPkValue(), "changestatus", "A", "material",
				material, "unit", unit, "qty", n("10"), "afterqty", n(afterQty), "afterbaseqty", n(afterQty));
	}

	@Test
	void aBatchChangeOfTwoOrdersRowsTakesEffectOnThem() {
		DynamicObject first = sourceOrder();
		DynamicObject second = sourceOrder();
		DynamicObject change = object("pm_batxpurorderbill", "org", org, "billstatus", "A");
		batchRow(change, first, "12");
		batchRow(change, second, "8");

		// Runs save, submit, audit and valid in that order on the same bill.
		HostFixture.operateAll("pm_batxpurorderbill", change, "save", "submit", "audit", "valid");

		DynamicObject changed = BusinessDataServiceHelper.loadSingle(first.getPkValue(), "pm_purorderbill");
		// Uses compareTo so that scale is ignored. Raising the quantity to 12 at price 10 with no
		// tax gives 120; the second order, cut to 8, gives 80.
		assertEquals(0, n("120").compareTo(changed.getBigDecimal("totalallamount")));
		assertEquals(0,
				n("12").compareTo(changed.getDynamicObjectCollection("billentry").get(0).getBigDecimal("baseqty")));
		// The version is read as a string from the reloaded order after the change has taken
		// effect.
		assertEquals("2", changed.getString("version"));
		assertEquals(0, n("80").compareTo(BusinessDataServiceHelper.loadSingle(second.getPkValue(), "pm_purorderbill")
				.getBigDecimal("totalallamount")));
		// Read from the same in-memory bill that was passed to operateAll, so this passes only if
		// the operations write the row's change status back into that object.
		assertEquals("B", change.getDynamicObjectCollection("entryentity").get(1).getString("changestatus"));
	}
}
