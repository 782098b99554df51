/*
 * Checks two validators of the outsourcing order change. WXPurOrderBillOpmValidator runs on save
 * of process changes, and WXPurorderBillActiveValidator on the "valid" operation. OmFixture.order
 * and change supply the orders and changes. operationRow saves a process plan with one operation
 * row, and processChange points a change row at it through oprentryid with the base quantity to
 * check.
 */
package kd.scmc.pm.validation.om;

import static kd.scmc.pm.HostFixture.messages;
import static kd.scmc.pm.HostFixture.n;
import static kd.scmc.pm.HostFixture.operate;
import static kd.scmc.pm.HostFixture.row;
import static kd.scmc.pm.HostFixture.saved;
import static kd.scmc.pm.OmFixture.change;
import static kd.scmc.pm.OmFixture.order;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.scmc.pm.HostFixture;
import kd.scmc.pm.opplugin.om.WXPurOrderBillOpmValidator;
import kd.scmc.pm.opplugin.om.WXPurorderBillActiveValidator;

/**
 * The checks of an outsourcing order's change: what an outsourced operation's plan still allows, and when a change
 * may take effect.
 */
class WXPurOrderBillValidatorTest {

	@BeforeAll
	static void boot() {
		HostFixture.boot();
	}

	/** A process plan of a material whose operation makes two of its operation quantity per product (pcs). */
	private static DynamicObject operationRow(String qtySource, String oprQty, String pushed) {
		DynamicObject pcs = saved("bd_measureunits", "number", "PCS-OPM", "precision", 2);
		DynamicObject tech = HostFixture.object("sfc_manftech", "baseunit", pcs, "material",
				saved("bd_material", "number", "OPM-1", "baseunit", pcs), "transactiontype",
				saved("mpdm_transactout", "qtysource", qtySource));
		// Each operation row gets operationqty 2 per headqty 1 and oprtotalinqty 6. Only oprqty,
		// the pushed quantity and the plan's qtysource vary between calls.
		DynamicObject operation = row(tech, "oprentryentity", "operationqty", n("2"), "headqty", n("1"), "headunit",
				pcs, "oprqty", n(oprQty), "oprtotalinqty", n("6"), "pushoproutorderbaseqty", n(pushed));
		HostFixture.save(tech);
		return operation;
	}

	private static DynamicObject processChange(String billno, DynamicObject operation, String baseQty) {
		// The change's first row is the one repointed below, and modeltype is set to "B".
		DynamicObject change = change(order(billno, "C", "5"), billno + "-X", "BT");
		change.set("modeltype", "B");
		DynamicObject row = change.getDynamicObjectCollection("billentry").get(0);
		row.set("oprentryid", operation.getPkValue());
		row.set("baseqty", n(baseQty));
		return change;
	}

	@Test
	void aProcessChangeMayNotPushMoreThanTheOperationsPlanOrWhatItTookIn() {
		// The two plans differ in qtysource ("B" or "A") and in the pushed quantity (8 or 2), with
		// oprqty 20 for both.
		DynamicObject planned = operationRow("B", "20", "8");
		DynamicObject takenIn = operationRow("A", "20", "2");

		// Against the same plan, a base quantity of 8 is refused and 7 passes.
		OperationResult over = operate("save", "pm_om_wxpurorderbill", processChange("OM-V1", planned, "8"));
		OperationResult within = operate("save", "pm_om_wxpurorderbill", processChange("OM-V2", planned, "7"));
		// On the "A" plan, 7 is refused by the taken-in limit rather than the plan limit.
		OperationResult overTakenIn = operate("save", "pm_om_wxpurorderbill", processChange("OM-V3", takenIn, "7"));
		DynamicObject added = processChange("OM-V6", planned, "3");
		// With sourceentryid 0 and change type "A", even a base quantity of 3 is refused against
		// the plan.
		HostFixture.set(added.getDynamicObjectCollection("billentry").get(0), "sourceentryid", 0L, "entrychangetype", "A");
		OperationResult addedOver = operate("save", "pm_om_wxpurorderbill", added);

		assertEquals(List.of("变更基本数量应小于等于工序计划基本数量。"), messages(over, WXPurOrderBillOpmValidator.class));
		assertTrue(within.isSuccess(), within::getMessage);
		assertEquals(List.of("变更基本数量应小于等于已转入基本数量。"), messages(overTakenIn, WXPurOrderBillOpmValidator.class));
		assertEquals(List.of("变更基本数量应小于等于工序计划基本数量。"), messages(addedOver, WXPurOrderBillOpmValidator.class));
	}

	@Test
	void aChangeTakesEffectOnlyOnceAuditedAndConfirmedByACollaboratingSupplier() {
		DynamicObject order = order("OM-V4", "C", "5");
		// The three changes of one order run in one operation: already active (status "C",
		// activestatus "B"), only saved (status "A"), and audited but not confirmed (confirmstatus
		// "A") by a supplier with issuppcolla set. Each yields one message, in that order.
		DynamicObject active = change(order, "OM-V4-A", "BT");
		HostFixture.set(active, "billstatus", "C", "activestatus", "B");
		DynamicObject saved = change(order, "OM-V4-S", "BT");
		HostFixture.set(saved, "billstatus", "A");
		DynamicObject unconfirmed = change(order, "OM-V4-U", "BT");
		HostFixture.set(unconfirmed, "billstatus", "C", "confirmstatus", "A", "supplier",
				saved("bd_supplier", "number", "SUP-COL", "issuppcolla", true));

		OperationResult result = operate("valid", "pm_om_wxpurorderbill", active, saved, unconfirmed);

		assertEquals(List.of("单据已生效，无法重复生效。", "单据已审核才能生效。", "工序委外订单变更单供应商未确认或已打回，不允许生效。"),
				messages(result, WXPurorderBillActiveValidator.class));
	}

	@Test
	void aChangeTakesNoEffectBelowWhatItsOrderHasDoneOrOverComponentListsInUse() {
		DynamicObject order = order("OM-V5", "C", "5", "3");
		DynamicObject done = order.getDynamicObjectCollection("billentry").get(0);
		// The first order row has 4 done, so a change that lowers its receivebaseqtyup to 3 is
		// refused.
		done.set("joinbaseqty", n("4"));
		HostFixture.save(order);
		DynamicObject cancelled = order.getDynamicObjectCollection("billentry").get(1);
		// A component list with billstatus "B" points at the second order row, which the change
		// marks with change type "C". That brings the component list message.
		saved("om_componentlist", "billno", "CL-V5", "billstatus", "B", "orderentryid", cancelled.getPkValue());
		DynamicObject change = change(order, "OM-V5-X", "BT");
		HostFixture.set(change, "billstatus", "C");
		change.getDynamicObjectCollection("billentry").get(0).set("receivebaseqtyup", n("3"));
		change.getDynamicObjectCollection("billentry").get(1).set("entrychangetype", "C");

		OperationResult result = operate("valid", "pm_om_wxpurorderbill", change);

		assertEquals(List.of("物料明细第1行变更后的数量必须大于订单的已执行数量。", "组件清单CL-V5不是暂存状态。"),
				messages(result, WXPurorderBillActiveValidator.class));
	}
}
