/*
 * Tests the change bill form pm_om_wxpurorderbill of the outsourcing order. Each test builds an
 * order through OmFixture, makes a change of it with change(), saves it and opens it in the host.
 * It then drives row operations and checks field enablement, row change types, totals and
 * notifications. The change type read back is A for an added row, B for a changed row and C for a
 * cancelled one. Deleting a row marks it C instead of removing it, and modify_entry turns it back
 * to B and restores its amounts.
 */
package kd.scmc.pm.formplugin.om;

import static kd.scmc.pm.HostFixture.n;
import static kd.scmc.pm.HostFixture.open;
import static kd.scmc.pm.HostFixture.operate;
import static kd.scmc.pm.HostFixture.save;
import static kd.scmc.pm.HostFixture.saved;
import static kd.scmc.pm.OmFixture.change;
import static kd.scmc.pm.OmFixture.order;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.mvc.form.FormView;
import kd.scmc.pm.HostFixture;
import kd.scmc.pm.OmFixture;

/**
 * The outsourcing order's change bill in the form host: what of a change may be edited, and how rows are cancelled,
 * changed again and added.
 */
class WXPurOrderBillFormTest {

	@BeforeAll
	static void boot() {
		HostFixture.boot();
	}

	/** A stored change of an order of two rows, the second cancelled, each row's amounts set. */
	private static FormView changeForm(String billno) {
		// Both rows get amount 10, tax 1.3 and 11.3 with tax. Row 1 is then marked C, yet the
		// header totals of 20, 2.6 and 22.6 count both rows.
		DynamicObject change = change(order(billno, "C", "5", "2"), billno + "-X", "BT");
		for (DynamicObject row : change.getDynamicObjectCollection("billentry")) {
			HostFixture.set(row, "amount", n("10"), "taxamount", n("1.3"), "amountandtax", n("11.3"));
		}
		change.getDynamicObjectCollection("billentry").get(1).set("entrychangetype", "C");
		HostFixture.set(change, "biztime", HostFixture.date("2026-05-01"), "totalamount", n("20"), "totaltaxamount",
				n("2.6"), "totalallamount", n("22.6"));
		return open("pm_om_wxpurorderbill", save(change).getPkValue());
	}

	@Test
	void aChangeOpensWithOnlyItsChangeableFieldsOpen() {
		FormView view = changeForm("OM-F1");

		// Of the header fields, only biztime is expected open; org and the total are locked.
		assertEquals(List.of(Boolean.TRUE, Boolean.FALSE, Boolean.FALSE),
				List.of(view.isEnabled("biztime"), view.isEnabled("org"), view.isEnabled("totalamount")));
		assertEquals(Boolean.FALSE, view.isEnabled("sourceentryid", 0));
		// Row 0's price has no enablement of its own and reads as null, while on the cancelled row
		// 1 it is locked.
		assertNull(view.isEnabled("price", 0));
		assertEquals(Boolean.FALSE, view.isEnabled("price", 1));
	}

	@Test
	void deletingAChangedRowCancelsItAndChangingItAgainPutsItsAmountsBack() {
		FormView view = changeForm("OM-F2");

		view.clickRow("billentry", 0);
		// Deleting row 0 keeps the row count at 2 and marks the row C, which locks its qty and
		// opens modify_entry.
		view.invokeOperation("deleterow");

		assertEquals(2, view.getModel().getEntryRowCount("billentry"));
		assertEquals("C", view.getModel().getValue("entrychangetype", 0));
		assertEquals(Boolean.FALSE, view.isEnabled("qty", 0));
		assertEquals(Boolean.TRUE, view.isEnabled("modify_entry"));
		// The total is zeroed first, so the 11.3 read after modify_entry shows row 0's amount with
		// tax being put back.
		view.getModel().setValue("totalallamount", n("0"));
		view.invokeOperation("modify_entry");
		assertEquals("B", view.getModel().getValue("entrychangetype", 0));
		assertEquals(Boolean.TRUE, view.isEnabled("qty", 0));
		assertEquals(0, n("11.3").compareTo((BigDecimal) view.getModel().getValue("totalallamount")));
	}

	@Test
	void rowsCancelledInTurnAllPutTheirAmountsBackWhenChangedAgain() {
		FormView view = changeForm("OM-F5");
		// Row 1 is changed back and deleted again, then row 0 is deleted, so both rows are C when
		// they are selected together.
		view.clickRow("billentry", 1);
		view.invokeOperation("modify_entry");
		view.invokeOperation("deleterow");
		view.clickRow("billentry", 0);
		view.invokeOperation("deleterow");
		BigDecimal total = (BigDecimal) view.getModel().getValue("totalallamount");
		view.<EntryGrid>getControl("billentry").selectRows(0, 1);

		// Changing both rows back raises the total by 2 × 11.3 = 22.6 over the total read before.
		view.invokeOperation("modify_entry");

		assertEquals(0, n("22.6").compareTo(((BigDecimal) view.getModel().getValue("totalallamount")).subtract(total)));
	}

	@Test
	void aRowThatHasDoneBusinessOrWhoseComponentsWereIssuedIsNotCancelled() {
		FormView received = changeForm("OM-F3");
		// A received base quantity on row 0 is expected to stop its deletion.
		received.getModel().setValue("receivebaseqty", n("1"), 0);
		DynamicObject order = order("OM-F4", "C", "5");
		DynamicObject orderRow = order.getDynamicObjectCollection("billentry").get(0);
		// A component list for the one-row order OM-F4, with one stock row, is pushed to an
		// im_mdc_omoutbill that is then saved. The list thus has a downstream bill, so deleting
		// the change's row 0 is refused and the row stays B.
		DynamicObject components = HostFixture.object("om_componentlist", "billno", "CL-F4", "orderentryid",
				orderRow.getPkValue());
		HostFixture.row(components, "stockentry", "material", saved("bd_materialpurchaseinfo", "number", "CMP-F4"),
				"qty", n("2"));
		save(components);
		save(OmFixture.push("om_componentlist", "im_mdc_omoutbill", components).get(0));
		FormView issued = open("pm_om_wxpurorderbill", save(change(order, "OM-F4-X", "BT")).getPkValue());

		received.clickRow("billentry", 0);
		received.invokeOperation("deleterow");
		issued.clickRow("billentry", 0);
		issued.invokeOperation("deleterow");

		assertEquals(List.of("第1行物料明细已发生业务，无法删除。"), received.getNotifications());
		assertEquals(List.of("第1行物料明细对应的组件清单已生成下游单据，无法删除。"), issued.getNotifications());
		assertEquals("B", issued.getModel().getValue("entrychangetype", 0));
	}

	@Test
	void anAddedRowIsMarkedNewAndItsChangeTypeLocked() {
		FormView view = changeForm("OM-F5");

		view.invokeOperation("newentry");

		// The added row lands at index 2, after the change's two rows.
		assertEquals("A", view.getModel().getValue("entrychangetype", 2));
		assertEquals(Boolean.FALSE, view.isEnabled("entrychangetype", 2));
		assertNull(view.getModel().getValue("entryreqorg", 2));
	}

	@Test
	void theChangeDetailShowsTheLogOfWhatTheChangeChanges() {
		DynamicObject change = change(order("OM-F6", "C", "5"), "OM-F6-X", "BT");
		// Row 0's qty goes from the order's 5 to 7 before the save. changedetail then shows the
		// log form with that line in its mdlog parameter.
		change.getDynamicObjectCollection("billentry").get(0).set("qty", n("7"));
		operate("save", "pm_om_wxpurorderbill", change);
		FormView view = open("pm_om_wxpurorderbill", change.getPkValue());

		view.invokeOperation("changedetail");

		assertEquals(List.of(), view.getNotifications());
		assertEquals("pm_mdlogshow", view.getShownForms().get(0).getFormId());
		String log = view.getShownForms().get(0).getCustomParam("mdlog");
		assertTrue(log.contains("第1行 qty: 5 -> 7"), log);
	}

	@Test
	void aChangePushedFromAnOrderCarriesItsPricesAmountsAndPaymentRowsAndAPaidPaymentRowStays() {
		// The typed order is loaded and given a payment row of 28.25 with 10 already paid. It is
		// saved and audited before the change is made from it.
		Object pk = OmFixture.typedOrder("OM-F8", saved("mpdm_transactout", "feedtype", "B"), "2", "3").getModel()
				.getDataEntity().getPkValue();
		DynamicObject order = BusinessDataServiceHelper.loadSingle(pk, "pm_om_purorderbill");
		HostFixture.row(order, "purbillentry_pay", "payname", "Advance", "payrate", n("50"), "payamount", n("28.25"),
				"paidamount", n("10"));
		operate("audit", "pm_om_purorderbill", save(order));
		DynamicObject change = change(order, "OM-F8-X", "BT");
		operate("save", "pm_om_wxpurorderbill", change);
		FormView view = open("pm_om_wxpurorderbill", change.getPkValue());

		view.clickRow("purbillentry_pay", 0);
		// The paid payment row is expected not to be deleted and to stay B.
		view.invokeOperation("deleterow_pay");

		IDataModel model = view.getModel();
		// Row 1 keeps the order's values: price 11.3 / 1.13 = 10, amount 30, tax 3.9 and 33.9 with
		// tax. The header total is 56.5, and the payment row's 28.25 is 50% of it.
		assertEquals(List.of("10", "11.3", "13", "30", "3.9", "33.9", "56.5", "28.25"),
				OmFixture.plain(model.getValue("price", 1), model.getValue("priceandtax", 1),
						model.getValue("taxrate", 1), model.getValue("amount", 1), model.getValue("taxamount", 1),
						model.getValue("amountandtax", 1), model.getValue("totalallamount"), model.getValue("payamount", 0)));
		assertEquals("", BusinessDataServiceHelper.load("pm_om_xpurorderbilllog", "xmdjson_tag",
				new QFilter[] { new QFilter("xbillid", "=", change.getPkValue()) })[0].getString("xmdjson_tag"));
		assertEquals(List.of("第1行付款计划已发生业务，无法删除。"), view.getNotifications());
		assertEquals("B", model.getValue("payentrychangetype", 0));
	}
}
