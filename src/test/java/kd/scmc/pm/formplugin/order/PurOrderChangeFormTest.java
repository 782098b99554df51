package kd.scmc.pm.formplugin.order;

import static kd.scmc.pm.HostFixture.n;
import static kd.scmc.pm.HostFixture.object;
import static kd.scmc.pm.HostFixture.open;
import static kd.scmc.pm.HostFixture.row;
import static kd.scmc.pm.HostFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.scmc.pm.HostFixture;

/**
 * The purchase order's change bills in the form host: what of a change may still be edited.
 */
class PurOrderChangeFormTest {

	@BeforeAll
	static void boot() {
		HostFixture.boot();
	}

	@Test
	void aChangeBillOpensWithOnlyItsChangeableFieldsOpen() {
		DynamicObject change = object("pm_xpurorderbill", "billno", "X-1", "supplier", null, "biztime",
				HostFixture.date("2026-05-01"), "inputamount", false);
		row(change, "billentry", "entrychangetype", "B", "qty", n("5"), "material", null);
		row(change, "billentry", "entrychangetype", "C", "qty", n("2"));
		save(change);

		FormView view = open("pm_xpurorderbill", change.getPkValue());

		assertEquals(Boolean.TRUE, view.isEnabled("biztime"));
		assertEquals(Boolean.FALSE, view.isEnabled("supplier"));
		assertEquals(Boolean.FALSE, view.isEnabled("material", 0));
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

		assertEquals(Boolean.TRUE, view.getModel().getValue("inputamount"));
		assertEquals(Boolean.FALSE, view.isEnabled("inputamount"));
		assertEquals(Boolean.FALSE, view.isEnabled("billtype"));
		assertEquals(Boolean.TRUE, view.isEnabled("amountandtax", 0));
		assertNull(view.isEnabled("amountandtax", 1));
	}

	@Test
	void aModifiedRowIsMarkedChangedAndDeletingItCancelsIt() {
		DynamicObject change = object("pm_xpurorderbill", "billno", "X-ROW", "inputamount", false);
		row(change, "billentry", "qty", n("5"), "amount", n("50"));
		FormView view = open("pm_xpurorderbill", save(change).getPkValue());

		view.invokeOperation("modify_entry");
		view.clickRow("billentry", 0);
		view.invokeOperation("modify_entry");
		assertEquals("B", view.getModel().getValue("entrychangetype", 0));
		view.invokeOperation("deleterow");

		assertEquals(List.of("请选中一行再进行操作。"), view.getNotifications());
		assertEquals(1, view.getModel().getEntryRowCount("billentry"));
		assertEquals("C", view.getModel().getValue("entrychangetype", 0));
		assertEquals(Boolean.FALSE, view.isEnabled("qty", 0));
	}
}
