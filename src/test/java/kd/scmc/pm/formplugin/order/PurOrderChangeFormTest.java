/*
 * Exercises the purchase order's change bills, a full one and a small one, chosen by the order's
 * bill parameter. changingOrder audits an order and runs bizchange on it. changeOf finds the
 * resulting change bill through its sourcebillid and opens it. assertChangeTakesEffect edits that
 * bill and reloads the order to see the change applied. Other tests build change bills directly
 * with object and row, save them, and open them. They check which fields the form leaves enabled
 * and how modifying and deleting rows sets the rows' change types.
 */
package kd.scmc.pm.formplugin.order;

import static kd.scmc.pm.HostFixture.n;
import static kd.scmc.pm.HostFixture.object;
import static kd.scmc.pm.HostFixture.open;
import static kd.scmc.pm.HostFixture.row;
import static kd.scmc.pm.HostFixture.save;
import static kd.scmc.pm.HostFixture.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.pm.HostFixture;

/**
 * The purchase order's change bills in the form host: what of a change may still be edited, and a change made from
 * an audited order taking effect on it.
 */
class PurOrderChangeFormTest {

	@BeforeAll
	static void boot() {
		HostFixture.boot();
	}

	/**
	 * An audited order of two rows, 10 at 11.30 and 4 at 25, paid all at once by its plan, on which bizchange made
	 * its change bill: the small change, where the order's bill parameter says so.
	 */
	private static DynamicObject changingOrder(boolean smallChange) {
		// The parameter is set before the order is made, so the bizchange at the end creates the
		// change bill of the matching kind, which the two effect tests look up under different
		// entities.
		HostFixture.billParameter("pm_purorderbill", "isenablexspurorderbill", smallChange);
		FormView view = open("pm_purorderbill");
		IDataModel model = view.getModel();
		model.setValue("supplier", saved("bd_supplier", "number", "S-XC", "bizfunction", ",1,2,3,4,").getPkValue());
		line(model, "10", "11.30");
		line(model, "4", "25");
		model.setValue("ispayrate", true);
		// With ispayrate on and one plan row at 100 percent, the plan's pay amount follows the
		// whole order total: 10 × 11.30 + 4 × 25 = 213 at first.
		model.setValue("payrate", n("100"), model.createNewEntryRow("purbillentry_pay"));
		// The order is saved, submitted and audited in that order before bizchange is run on a
		// freshly opened view of it.
		HostFixture.operateAll(view, "save", "submit", "audit");
		open("pm_purorderbill", model.getDataEntity().getPkValue()).invokeOperation("bizchange");
		return model.getDataEntity();
	}

	private static int line(IDataModel model, String qty, String priceAndTax) {
		int row = model.createNewEntryRow("billentry");
		model.setValue("qty", n(qty), row);
		model.setValue("taxrate", n("13"), row);
		model.setValue("priceandtax", n(priceAndTax), row);
		model.setValue("iscontrolamountup", true, row);
		return row;
	}

	/** The change bill that bizchange made of the order, opened in the form host. */
	private static FormView changeOf(DynamicObject order, String changeEntity) {
		// Only the id is selected; the change bill is found by the order's key in sourcebillid,
		// and each test makes its own order, so there is one such bill to find.
		DynamicObject change = BusinessDataServiceHelper.loadSingle(changeEntity, "id",
				new QFilter[] { new QFilter("sourcebillid", "=", order.getPkValue()) });
		return open(changeEntity, change.getPkValue());
	}

	private static void assertAmount(String expected, Object actual) {
		// compareTo ignores scale, so 12 matches 12.0000; the message supplier builds the failure
		// text only when the assertion fails.
		assertEquals(0, n(expected).compareTo((BigDecimal) actual), () -> expected + " <> " + actual);
	}

	/**
	 * Changes the first row of the order's change bill to 12, adds a row of 2 at 113, and runs the operations on the
	 * change bill; the order's row, added row, totals, payment plan and version then follow.
	 */
	private static void assertChangeTakesEffect(DynamicObject order, String changeEntity, String... operations) {
		FormView change = changeOf(order, changeEntity);
		IDataModel model = change.getModel();
		// Worked numbers: row 0 becomes 12 × 11.30 = 135.60, row 1 stays 4 × 25 = 100.00, and the
		// added type A row is 2 × 113 = 226.00. The order total and its single pay row therefore
		// become 461.60.
		model.setValue("entrychangetype", "B", 0);
		model.setValue("qty", n("12"), 0);
		model.setValue("entrychangetype", "A", line(model, "2", "113"));
		HostFixture.operateAll(change, operations);

		DynamicObject changed = BusinessDataServiceHelper.loadSingle(order.getPkValue(), "pm_purorderbill");
		assertAmount("12", changed.getDynamicObjectCollection("billentry").get(0).get("qty"));
		assertAmount("226.00", changed.getDynamicObjectCollection("billentry").get(2).get("amountandtax"));
		assertAmount("461.60", changed.get("totalallamount"));
		assertAmount("461.60", changed.getDynamicObjectCollection("purbillentry_pay").get(0).get("payamount"));
		// After this one change the order's version is expected to read 2, and the change bill's
		// activestatus is expected to be B.
		assertEquals("2", changed.getString("version"));
		assertEquals("B", model.getValue("activestatus"));
	}

	@Test
	void aChangeOfAnAuditedOrderTakesEffectOnIt() {
		// The full change bill ends its operations with valid; the small one ends with bizvalid.
		assertChangeTakesEffect(changingOrder(false), "pm_xpurorderbill", "save", "submit", "audit", "valid");
	}

	@Test
	void aSmallChangeOfAnAuditedOrderTakesEffectOnIt() {
		assertChangeTakesEffect(changingOrder(true), "pm_xspurorderbill", "save", "submit", "audit", "bizvalid");
	}

	@Test
	void anUnauditedChangeDoesNotTakeEffect() {
		DynamicObject order = changingOrder(false);
		FormView change = changeOf(order, "pm_xpurorderbill");
		change.getModel().setValue("entrychangetype", "B", 0);
		change.getModel().setValue("qty", n("12"), 0);
		// The change is only saved, never submitted or audited, before valid is run on it.
		change.invokeOperation("save");

		change.invokeOperation("valid");

		// The refused valid leaves one notification, the order's first row still at 10, and the
		// order's changestatus at B.
		assertEquals(List.of("单据未审核，不能生效。"), change.getNotifications());
		DynamicObject unchanged = BusinessDataServiceHelper.loadSingle(order.getPkValue(), "pm_purorderbill");
		assertAmount("10", unchanged.getDynamicObjectCollection("billentry").get(0).get("qty"));
		assertEquals("B", unchanged.getString("changestatus"));
	}

	@Test
	void aChangeBillOpensWithOnlyItsChangeableFieldsOpen() {
		// biztime is expected to stay enabled, while supplier, which is set to null here, is
		// expected to be disabled.
		DynamicObject change = object("pm_xpurorderbill", "billno", "X-1", "supplier", null, "biztime",
				HostFixture.date("2026-05-01"), "inputamount", false);
		row(change, "billentry", "entrychangetype", "B", "qty", n("5"), "material", null);
		row(change, "billentry", "entrychangetype", "C", "qty", n("2"));
		save(change);

		FormView view = open("pm_xpurorderbill", change.getPkValue());

		assertEquals(Boolean.TRUE, view.isEnabled("biztime"));
		assertEquals(Boolean.FALSE, view.isEnabled("supplier"));
		assertEquals(Boolean.FALSE, view.isEnabled("material", 0));
		// For the type B row the test expects null for qty rather than TRUE or FALSE, while the
		// type C row has qty disabled.
		assertNull(view.isEnabled("qty", 0));
		assertEquals(Boolean.FALSE, view.isEnabled("qty", 1));
	}

	@Test
	void aSmallOrderChangeTakesTheSourceOrdersAmountEntryAndOpensItsChangedRowsAmounts() {
		DynamicObject source = save(object("pm_purorderbill", "billno", "PO-XS", "inputamount", true));
		DynamicObject change = object("pm_xspurorderbill", "billno", "XS-1", "sourcebillid", source.getPkValue(),
				"sourcebillentity", "pm_purorderbill", "istax", true);
		row(change, "billentry", "entrychangetype", "B", "qty", n("5"));
		row(change, "billentry", "entrychangetype", "A", "qty", n("1"));
		save(change);

		FormView view = open("pm_xspurorderbill", change.getPkValue());

		// inputamount is true on the source order and is expected on the change bill, where it and
		// billtype are then locked.
		assertEquals(Boolean.TRUE, view.getModel().getValue("inputamount"));
		assertEquals(Boolean.FALSE, view.isEnabled("inputamount"));
		assertEquals(Boolean.FALSE, view.isEnabled("billtype"));
		assertEquals(Boolean.TRUE, view.isEnabled("amountandtax", 0));
		// The modified row's amountandtax is enabled; for the added type A row the test expects
		// null.
		assertNull(view.isEnabled("amountandtax", 1));
	}

	@Test
	void aModifiedRowIsMarkedChangedAndDeletingItCancelsIt() {
		DynamicObject change = object("pm_xpurorderbill", "billno", "X-ROW", "inputamount", false);
		row(change, "billentry", "qty", n("5"), "amount", n("50"));
		FormView view = open("pm_xpurorderbill", save(change).getPkValue());

		// This first modify_entry runs with no row selected and is expected to give the one
		// notification asserted below.
		view.invokeOperation("modify_entry");
		view.clickRow("billentry", 0);
		view.invokeOperation("modify_entry");
		assertEquals("B", view.getModel().getValue("entrychangetype", 0));
		// Deleting the modified row keeps it in the entry: its change type turns to C and its
		// quantity is disabled, so the row count stays 1.
		view.invokeOperation("deleterow");

		assertEquals(List.of("请选中一行再进行操作。"), view.getNotifications());
		assertEquals(1, view.getModel().getEntryRowCount("billentry"));
		assertEquals("C", view.getModel().getValue("entrychangetype", 0));
		assertEquals(Boolean.FALSE, view.isEnabled("qty", 0));
	}

	@Test
	void aVoidedRowStaysOutOfTheTotalsHoweverOftenARowIsModified() {
		DynamicObject change = object("pm_xpurorderbill", "billno", "X-VOID", "inputamount", false, "totalamount",
				n("80"), "totaltaxamount", n("8"), "totalallamount", n("88"));
		// The header totals of 88 equal the two rows, 55 + 33, before any change is made.
		row(change, "billentry", "qty", n("5"), "amount", n("50"), "taxamount", n("5"), "amountandtax", n("55"));
		row(change, "billentry", "qty", n("3"), "amount", n("30"), "taxamount", n("3"), "amountandtax", n("33"));
		FormView view = open("pm_xpurorderbill", save(change).getPkValue());
		view.clickRow("billentry", 0);
		view.invokeOperation("modify_entry");
		// Row 0, once modified and deleted, stays as a type C row. Its 55 drops out of the totals,
		// leaving 33 with tax and 30 without, all from row 1.
		view.invokeOperation("deleterow");
		view.clickRow("billentry", 1);

		view.invokeOperation("modify_entry");
		Object total = view.getModel().getValue("totalallamount");
		// modify_entry runs twice on row 1, with the total read in between, to show that repeating
		// it does not bring the voided row's 55 back.
		view.invokeOperation("modify_entry");

		assertEquals("C", view.getModel().getValue("entrychangetype", 0));
		assertAmount("33", total);
		assertAmount("33", view.getModel().getValue("totalallamount"));
		assertAmount("30", view.getModel().getValue("totalamount"));
	}
}
