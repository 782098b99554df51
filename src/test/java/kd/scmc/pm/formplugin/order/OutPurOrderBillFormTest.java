/*
 * Checks how the purchase order form handles rows tied to manufacturing orders, using line types
 * and manufacturing orders saved through the host fixture. boot saves the stocked line type once
 * before all tests. mft builds each manufacturing order with a first tree row of product type C.
 * The tests then drive the order form and its pop-up list, and read back the model values and the
 * notifications.
 */
package kd.scmc.pm.formplugin.order;

import static kd.scmc.pm.HostFixture.open;
import static kd.scmc.pm.HostFixture.saved;
import static kd.scmc.pm.OmFixture.mftOrder;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.scmc.pm.HostFixture;

/**
 * Purchase orders of manufacturing orders in the form host: a row's manufacturing order, its line type, its checks.
 */
class OutPurOrderBillFormTest {

	private static DynamicObject stocked;

	@BeforeAll
	static void boot() {
		HostFixture.boot();
		// The stocked line type is kept so the second test can compare a new row's default line
		// type with its key.
		stocked = saved("bd_linetype", "id", 1194156052984154112L, "number", "010", "storage", true);
	}

	private static DynamicObject mft(String billno) {
		DynamicObject mft = mftOrder(billno, saved("bd_materialpurchaseinfo", "number", billno + "-M"), "3", null);
		// The first test expects this product type C to be copied onto the order row that
		// references the manufacturing order.
		mft.getDynamicObjectCollection("treeentryentity").get(0).set("producttype", "C");
		return HostFixture.save(mft);
	}

	@Test
	void aRowTakesTheManufacturingOrderOfItsNumberOrPickedFromItsList() {
		DynamicObject typed = mft("MO-O1");
		DynamicObject picked = mft("MO-O2");
		DynamicObject pickedRow = picked.getDynamicObjectCollection("treeentryentity").get(0);
		HostFixture.row(picked, "treeentryentity", "producttype", "C");
		HostFixture.save(picked);
		FormView view = open("pm_purorderbill");
		IDataModel model = view.getModel();
		model.createNewEntryRow("billentry");
		model.createNewEntryRow("billentry");

		// Row 0 gets its manufacturing order by typing a number and row 1 by picking from the
		// list, so one test covers both routes.
		model.setValue("mftordernumber", "MO-O1", 0);
		view.clickRow("billentry", 1);
		view.click("mftordernumber");
		// The list parameter is read before the list form is opened; the assertions expect it to
		// offer only MO-O1's key.
		List<Object> listed = HostFixture.offered("om_mftorder", (ListShowParameter) view.getShownForms().get(0));
		FormView list = view.openShownForm(0);
		// The selected row carries the order key, the tree entry key and the bill number, which
		// are the values row 1 is checked for afterwards.
		ListSelectedRow row = new ListSelectedRow(picked.getPkValue());
		row.setEntryPrimaryKeyValue(pickedRow.getPkValue());
		row.setBillNo("MO-O2");
		ListSelectedRowCollection rows = new ListSelectedRowCollection();
		rows.add(row);
		list.returnDataToParent(rows);
		list.close();

		assertEquals(typed.getPkValue(), model.getValue("mftorderid", 0));
		assertEquals(typed.getDynamicObjectCollection("treeentryentity").get(0).getPkValue(),
				model.getValue("mftorderentryid", 0));
		assertEquals("C", model.getValue("producttype", 0));
		assertEquals(List.of(typed.getPkValue()), listed);
		assertEquals("MO-O2", model.getValue("mftordernumber", 1));
		assertEquals(pickedRow.getPkValue(), model.getValue("mftorderentryid", 1));
		// A sequence of 1 matches pickedRow being the first tree row of MO-O2.
		assertEquals(1, model.getValue("mftorderentryseq", 1));
	}

	@Test
	void aNewRowIsStockedAndAStockedRowNeedsItsSourceAndManufacturingOrder() {
		FormView noSource = open("pm_purorderbill");
		noSource.invokeOperation("newentry");
		FormView noMftOrder = open("pm_purorderbill");
		noMftOrder.invokeOperation("newentry");
		noMftOrder.getModel().setValue("srcbillentity", "pm_purapplybill", 0);

		// Both bills are saved with no further input, and each save is expected to leave exactly
		// one notification.
		noSource.invokeOperation("save");
		noMftOrder.invokeOperation("save");

		assertEquals(stocked.getPkValue(), ((DynamicObject) noSource.getModel().getValue("linetype", 0)).getPkValue());
		assertEquals(List.of("第1行分录行类型不为费用项目，请重新选择。"), noSource.getNotifications());
		assertEquals(List.of("第1行：物资类委外产品采购申请单下推采购订单过程中，须先填写委外工单，建议填写流程改为：采购申请＞委外工单＞采购订单。"),
				noMftOrder.getNotifications());
		assertEquals(Boolean.FALSE, noSource.isVisible("bar_submitandnew"));
	}
}
