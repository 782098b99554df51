/*
 * Tests the outsourcing order's change bill as it is saved, submitted, audited, unaudited and made
 * valid. Save and submit mark the source order, or its collaboration orders, as changing and write
 * a change log. Validators refuse a second change, a change of an unaudited order, quantities
 * below what the order has executed, and cancelling every row. Making the change valid writes its
 * rows back to the order and to the outsourced operation. Most tests build a change with
 * OmFixture.change, edit it, run one operation and reload the bills to check their fields.
 */
package kd.scmc.pm.opplugin.om;

import static kd.scmc.pm.HostFixture.messages;
import static kd.scmc.pm.HostFixture.n;
import static kd.scmc.pm.HostFixture.operate;
import static kd.scmc.pm.HostFixture.save;
import static kd.scmc.pm.OmFixture.change;
import static kd.scmc.pm.OmFixture.order;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.pm.HostFixture;
import kd.scmc.pm.OmFixture;

/**
 * The outsourcing order's change bills saved, submitted and unaudited through their operations.
 */
class WXPurOrderBillOpTest {

	@BeforeAll
	static void boot() {
		HostFixture.boot();
	}

	/**
	 * Reloads a bill by its key and entity name, so the assertions see what was stored and not the
	 * object in memory.
	 */
	private static DynamicObject reload(DynamicObject bill) {
		return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), bill.getDataEntityType().getName());
	}

	@Test
	void savingAChangeMarksItsOrderChangingAndLogsWhatItChanges() {
		DynamicObject order = order("OM-X1", "C", "5", "2");
		DynamicObject change = change(order, "OMX-1", "pm_om_wxpurorderbill_BT_S");
		// Only the first row's quantity changes, from 5 to 8, and the second row stays as it was.
		change.getDynamicObjectCollection("billentry").get(0).set("qty", n("8"));

		OperationResult result = operate("save", "pm_om_wxpurorderbill", change);

		assertTrue(result.isSuccess(), result::getMessage);
		// Saving the change sets the source order's change status to B.
		assertEquals("B", reload(order).getString("changestatus"));
		DynamicObject log = BusinessDataServiceHelper.load("pm_om_xpurorderbilllog", "*",
				new QFilter[] { new QFilter("xbillid", "=", change.getPkValue()) })[0];
		assertEquals("OM-X1", log.getString("srcbillno"));
		// The log records the changed field of row 1 as "old -> new", and it records nothing for
		// the unchanged row 2.
		assertTrue(log.getString("xmdjson_tag").contains("第1行 qty: 5 -> 8"), log.getString("xmdjson_tag"));
		assertFalse(log.getString("xmdjson_tag").contains("第2行"));
	}

	@Test
	void aCollaborationChangeMarksTheCollaborationOrdersOfItsOrderChanging() {
		DynamicObject order = order("OM-X2", "C", "5");
		DynamicObject collaboration = save(OmFixture.push("pm_om_purorderbill", "pur_order", order).get(0));

		// A change of bill type pm_om_wxpurorderbill_OPM_S is submitted, and it marks the
		// collaboration order pushed from the order.
		OperationResult result = operate("submit", "pm_om_wxpurorderbill",
				change(order, "OMX-2", "pm_om_wxpurorderbill_OPM_S"));

		assertTrue(result.isSuccess(), result::getMessage);
		assertEquals("B", reload(collaboration).getString("changestatus"));
	}

	@Test
	void anOrderBeingChangedOrNotAuditedTakesNoNewChange() {
		DynamicObject changing = order("OM-X3", "C", "5");
		// A first change is saved, so the order is already changing when the next change arrives.
		operate("save", "pm_om_wxpurorderbill", change(changing, "OMX-3", "pm_om_wxpurorderbill_BT_S"));
		// An order left in status A stands for one that has not been audited.
		DynamicObject saved = order("OM-X4", "A", "5");

		OperationResult again = operate("save", "pm_om_wxpurorderbill", change(changing, "OMX-3B", "BT"));
		OperationResult unaudited = operate("save", "pm_om_wxpurorderbill", change(saved, "OMX-4", "BT"));

		// The second change of the same order is refused while the first is still open.
		assertEquals("订单OM-X3正在变更，不能重复变更。", again.getMessage());
		assertEquals("订单OM-X4未审核，无法变更。", unaudited.getMessage());
		// The refused change does not mark the unaudited order as changing.
		assertEquals("A", reload(saved).getString("changestatus"));
	}

	@Test
	void aChangeBelowWhatTheOrderHasDoneOrCancellingEveryRowIsRefused() {
		DynamicObject order = order("OM-X5", "C", "5", "2");
		DynamicObject change = change(order, "OMX-5", "BT");
		change.getDynamicObjectCollection("billentry").get(0).set("receiveqtyup", n("3"));
		// Row 1 is given a received-up quantity and a joined quantity that leave its changed
		// quantity not above what has been executed, so only row 1 is expected in the message.
		change.getDynamicObjectCollection("billentry").get(0).set("joinqty", n("4"));
		// Marking every row with entry change type C cancels all of them, and the submit validator
		// refuses that.
		change.getDynamicObjectCollection("billentry").forEach(row -> row.set("entrychangetype", "C"));

		OperationResult result = operate("submit", "pm_om_wxpurorderbill", change);

		assertEquals(List.of("物料明细第1行订单变更后的数量必须大于订单的已执行数量。"),
				messages(result, WXPurOrderBillQtyAmountValidator.class));
		assertEquals(List.of("物料明细无法全部取消。"), messages(result, WXPurorderSubmitValidator.class));
		// The refused submit leaves the order's change status at A.
		assertEquals("A", reload(order).getString("changestatus"));
	}

	@Test
	void unauditingAProcessChangeClearsItsSuppliersConfirmation() {
		DynamicObject order = order("OM-X6", "C", "5");
		DynamicObject change = change(order, "OMX-6", "BT");
		// Model type B makes this a process change, saved as audited with the supplier's
		// confirmation set.
		change.set("modeltype", "B");
		change.set("confirmstatus", "B");
		change.set("billstatus", "C");
		save(change);

		OperationResult result = operate("unaudit", "pm_om_wxpurorderbill", change);

		assertTrue(result.isSuccess(), result::getMessage);
		// Unaudit resets the confirmation status to a single space and returns the bill to A.
		assertEquals(" ", reload(change).getString("confirmstatus"));
		assertEquals("A", reload(change).getString("billstatus"));
	}

	@Test
	void aProcessChangeAddsTheChangeOfEachRowToTheOperationItOutsources() {
		// An operation is saved on a manufacturing route, with 5 already pushed to outsourcing
		// orders in base quantity.
		DynamicObject pcs = HostFixture.saved("bd_measureunits", "number", "PCS-OPX", "precision", 2);
		DynamicObject tech = HostFixture.object("sfc_manftech", "baseunit", pcs, "material",
				HostFixture.saved("bd_material", "number", "OPX-1", "baseunit", pcs));
		DynamicObject operation = HostFixture.row(tech, "oprentryentity", "operationqty", n("1"), "headqty", n("1"),
				"headunit", pcs, "pushoproutorderbaseqty", n("5"));
		save(tech);
		DynamicObject order = order("OM-X8", "C", "2", "3");
		order.set("modeltype", "B");
		// Both order rows outsource that same operation, so both rows' changes land on it.
		order.getDynamicObjectCollection("billentry").forEach(row -> row.set("oprentryid", operation.getPkValue()));
		save(order);
		DynamicObject change = change(order, "OMX-8", "BT");
		change.set("billstatus", "C");
		change.getDynamicObjectCollection("billentry").get(0).set("baseqty", n("3"));
		change.getDynamicObjectCollection("billentry").get(1).set("baseqty", n("5"));
		save(change);

		// The valid operation adds each row's change to the operation's pushed quantity. Starting
		// from 5, the two rows' changes here add up to 3, which gives 8.
		OperationResult result = operate("valid", "pm_om_wxpurorderbill", change);

		assertTrue(result.isSuccess(), result::getMessage);
		assertEquals(List.of("8"), OmFixture.plain(reload(tech).getDynamicObjectCollection("oprentryentity").get(0)
				.get("pushoproutorderbaseqty")));
	}

	@Test
	void aChangedQuantityAndAnAddedRowTakeEffectOnTheOrderOnceTheChangeIsAudited() {
		// The order is typed through the form with feed type B and two rows, then reloaded by key
		// so that audit runs on the stored bill.
		Object pk = OmFixture.typedOrder("OM-X7", HostFixture.saved("mpdm_transactout", "feedtype", "B"), "2", "3")
				.getModel().getDataEntity().getPkValue();
		DynamicObject order = BusinessDataServiceHelper.loadSingle(pk, "pm_om_purorderbill");
		operate("audit", "pm_om_purorderbill", order);
		DynamicObject change = change(order, "OMX-7", "BT");
		operate("save", "pm_om_wxpurorderbill", change);
		// The saved change is reopened in a form so that later edits and operations pass through
		// the form model.
		FormView view = HostFixture.open("pm_om_wxpurorderbill", change.getPkValue());
		view.getModel().setValue("qty", n("4"), 0);
		// Adds a third row at index 2, which takes the material of row 0 and a quantity of 1.
		view.invokeOperation("newentry");
		view.getModel().setValue("material", view.getModel().getValue("material", 0), 2);
		view.getModel().setValue("qty", n("1"), 2);

		view.invokeOperation("save");
		view.invokeOperation("submit");
		// The valid operation is tried before audit, and WXPurorderBillActiveValidator is expected
		// to refuse it.
		OperationResult early = view.invokeOperation("valid");
		view.invokeOperation("audit");
		OperationResult valid = view.invokeOperation("valid");

		assertEquals(List.of("单据已审核才能生效。"), messages(early, WXPurorderBillActiveValidator.class));
		assertTrue(valid.isSuccess(), valid::getMessage);
		DynamicObject changed = reload(order);
		DynamicObjectCollection rows = changed.getDynamicObjectCollection("billentry");
		// Row 0 takes the changed 4, row 1 keeps its 3, and the added row brings 1.
		assertEquals(List.of("4", "3", "1"), OmFixture.plain(rows.get(0).get("qty"), rows.get(1).get("qty"),
				rows.get(2).get("qty")));
		// Taking effect moves the order to version 2 and sets its change status to C.
		assertEquals(List.of("2", "C"), List.of(changed.getString("version"), changed.getString("changestatus")));
		// The change bill itself is marked with active status B.
		assertEquals("B", reload(change).getString("activestatus"));
	}
}
