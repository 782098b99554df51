/*
 * Drives the receipt notice form pm_receiptnotice through HostFixture. boot saves one unit, one
 * material master and one purchase material, and every test reads these. Each test saves the other
 * base data it needs, opens a fresh form, sets model values and checks what the form derives.
 * line() gives a test a row that already holds the shared material and unit. The checks read
 * derived field values, the notifications the view collected in order, and the forms it showed,
 * such as the lot list and its filter.
 */
package kd.scmc.pm.formplugin.notice;

import static kd.scmc.pm.HostFixture.date;
import static kd.scmc.pm.HostFixture.n;
import static kd.scmc.pm.HostFixture.open;
import static kd.scmc.pm.HostFixture.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.pm.HostFixture;

/**
 * The receipt notice form: its receiving clerk, group and department, the quantities a row may be received in, gifts,
 * lots, the owner of a row, and the checks of its lookups and row operations.
 */
class PurReceiptNoticeFormTest {

	/**
	 * Saved once in boot and read by every test through line(). The unit is saved with precision
	 * 1, and material is the purchase record of master.
	 */
	private static DynamicObject unit;
	private static DynamicObject master;
	private static DynamicObject material;

	@BeforeAll
	static void boot() {
		// The host is booted before any record is saved or any form opened. @BeforeAll runs it
		// once, before all tests of the class.
		HostFixture.boot();
		unit = saved("bd_measureunits", "number", "KG-N", "precision", 1);
		master = saved("bd_material", "number", "M-N");
		// The lot test ties its inventory info and its lot to master, not to this record, and
		// expects the lot list to be filtered by master's pk.
		material = saved("bd_materialpurchaseinfo", "masterid", master);
	}

	/**
	 * Adds a billentry row and fills material, then unit, with the shared records' pks. Returns
	 * the index createNewEntryRow gave, so later setValue calls can aim at that row.
	 */
	private static int line(IDataModel model) {
		int row = model.createNewEntryRow("billentry");
		model.setValue("material", material.getPkValue(), row);
		model.setValue("unit", unit.getPkValue(), row);
		return row;
	}

	/**
	 * Uses compareTo, so values of a different scale such as 11 and 11.00 still match. The message
	 * supplier is called only when the check fails.
	 */
	private static void assertAmount(String expected, Object actual) {
		assertEquals(0, n(expected).compareTo((BigDecimal) actual), () -> expected + " <> " + actual);
	}

	@Test
	void aNewNoticeTakesTheUsersClerkAndARowItsReceivingLimits() {
		// The group and the clerk are both of type CGZ in the current org, and the clerk's user
		// has id 1. The test expects a new notice to take this clerk and its group as receiving
		// clerk and group.
		DynamicObject group = saved("bd_operatorgroup", "number", "G-N", "createorg", HostFixture.currentOrg(),
				"operatorgrouptype", "CGZ");
		DynamicObject clerk = saved("bd_operator", "operatornumber", "OP-N", "operatorid",
				saved("bos_user", "id", 1L, "number", "u1"), "operatorgrpid", group.getPkValue(), "opergrptype", "CGZ",
				"invalid", false);

		FormView view = open("pm_receiptnotice");
		IDataModel model = view.getModel();
		int row = line(model);
		// With an upper rate of 10 and a lower rate of 5 on qty 10, the row should receive at most
		// 10 × 1.10 = 11 and at least 10 × 0.95 = 9.5. On baseqty 100 it should receive at least
		// 100 × 0.95 = 95.
		model.setValue("receiverateup", n("10"), row);
		model.setValue("receiveratedown", n("5"), row);
		model.setValue("baseqty", n("100"), row);
		model.setValue("qty", n("10"), row);

		assertEquals(clerk.getPkValue(), ((DynamicObject) model.getValue("receiveclerk")).getPkValue());
		assertEquals(group.getPkValue(), ((DynamicObject) model.getValue("receivegroup")).getPkValue());
		assertAmount("11", model.getValue("receiveqtyup", row));
		assertAmount("9.5", model.getValue("receiveqtydown", row));
		assertAmount("95", model.getValue("receivebaseqtydown", row));
	}

	@Test
	void anotherClerkBringsHisGroupAndDepartment() {
		DynamicObject dept = saved("bos_org", "number", "DEPT-N");
		DynamicObject group = saved("bd_operatorgroup", "number", "G-N2");
		// The group is expected from the clerk's operatorgrpid, and the department from the org of
		// the clerk's user, which is why the user is saved with dept as its org.
		DynamicObject clerk = saved("bd_operator", "operatornumber", "OP-N2", "operatorgrpid", group.getPkValue(),
				"operatorid", saved("bos_user", "number", "U-N", "org", dept));
		IDataModel model = open("pm_receiptnotice").getModel();

		// A header field, so no row index is passed.
		model.setValue("receiveclerk", clerk.getPkValue());

		assertEquals(group.getPkValue(), ((DynamicObject) model.getValue("receivegroup")).getPkValue());
		assertEquals(dept.getPkValue(), ((DynamicObject) model.getValue("receivedept")).getPkValue());
	}

	@Test
	void aGiftRowIsDiscountedWhollyAndCostsNothing() {
		IDataModel model = open("pm_receiptnotice").getModel();
		int row = line(model);
		// The header total of 113 holds this row alone, so zeroing the row must zero it too.
		model.setValue("priceandtax", n("11.3"), row);
		model.setValue("amountandtax", n("113"), row);
		model.setValue("totalallamount", n("113"));

		// Marking the row as a gift is expected to set discount type A at rate 100, which zeroes
		// the row's amount with tax and so the header total.
		model.setValue("ispresent", true, row);

		assertEquals("A", model.getValue("discounttype", row));
		assertAmount("100", model.getValue("discountrate", row));
		assertAmount("0", model.getValue("amountandtax", row));
		assertAmount("0", model.getValue("totalallamount"));
		// Unmarking sets the discount type to the string NULL, not to a null value.
		model.setValue("ispresent", false, row);
		assertEquals("NULL", model.getValue("discounttype", row));
	}

	@Test
	void lotsAreChosenOnlyWithTheLotMasterAndFillTheRow() {
		// Lots are enabled on the master's inventory info, which opens the row's lot field, as the
		// isEnabled check expects.
		saved("bd_materialinventoryinfo", "masterid", master, "enablelot", true, "status", "C", "enable", "1");
		DynamicObject lot = saved("bd_lot", "number", "LOT-N1", "material", master, "producedate",
				date("2026-02-01"));
		FormView view = open("pm_receiptnotice");
		IDataModel model = view.getModel();
		int row = line(model);
		// Binding the data and clicking the row makes it the current row, so the clicks on
		// lotnumber act on it.
		view.bindData();
		view.clickRow("billentry", row);

		// The first click comes before the INV0003 parameter is saved and is expected to add the
		// one notification. The list read at index 0 is the lot list of the second click, made
		// after the parameter is enabled.
		view.click("lotnumber");
		saved("sbs_scmcapplevelparam", "number", "INV0003", "enable", true);
		view.click("lotnumber");
		// Choosing a lot is expected to copy its number and its produce date onto the row.
		model.setValue("lot", lot.getPkValue(), row);

		assertEquals(Boolean.TRUE, view.isEnabled("lot", row));
		assertEquals(List.of("未启用批号主档。"), view.getNotifications());
		ListShowParameter lots = (ListShowParameter) view.getShownForms().get(0);
		assertEquals(master.getPkValue(), lots.getListFilterParameter().getQFilters().get(0).getValue());
		assertEquals("LOT-N1", model.getValue("lotnumber", row));
		assertEquals(date("2026-02-01"), model.getValue("producedate", row));
	}

	@Test
	void aRowOwnedByAnOrgIsOwnedByTheDemandOrgsCompanyWhereTheReceiverServesIt() {
		// The company is an accounting org and the parent of the demand org. A bos_org_biz record,
		// with the view types given, links the company to the current org.
		DynamicObject company = saved("bos_org", "number", "CO-N", "fisaccounting", true);
		DynamicObject demand = saved("bos_org", "number", "DEM-N", "parent", company);
		saved("bos_org_biz", "fromorg", company, "fromviewtype", "10", "toorg", HostFixture.currentOrg(),
				"toviewtype", "05");
		IDataModel model = open("pm_receiptnotice").getModel();
		int row = line(model);
		// The owner type is set first, so that when entryreqorg changes the owner is sought among
		// orgs.
		model.setValue("ownertype", "bos_org", row);

		model.setValue("entryreqorg", demand.getPkValue(), row);

		assertEquals(company.getPkValue(), ((DynamicObject) model.getValue("owner", row)).getPkValue());
	}

	@Test
	void lookupsNeedTheReceivingOrgAndRowOperationsTheirRows() {
		FormView view = open("pm_receiptnotice");
		IDataModel model = view.getModel();
		// Rows 0 to 2. Row 1 is then made a gift.
		line(model);
		line(model);
		line(model);
		model.setValue("ispresent", true, 1);
		// Invoked with no row clicked. Of the two notifications checked at the end, the first is
		// expected from this call and the second from the lookup made without a receiving org.
		view.invokeOperation("rowclose");
		// Rows 0 and 2 get discount type A. Focusing row 0's discountrate cell makes its 5 the
		// value batchfillentry spreads. The checks expect row 2 to take it while the gift row 1
		// reads 0.
		model.setValue("discounttype", "A", 0);
		model.setValue("discounttype", "A", 2);
		((EntryGrid) view.getControl("billentry")).focus(0, "discountrate");
		model.setValue("discountrate", n("5"), 0);
		view.invokeOperation("batchfillentry");
		// A stock group KCZ with a keeper, and a purchase group CGZ with a buyer, both enabled in
		// the current org. The clerk lookup is expected to admit the keeper only.
		DynamicObject stock = saved("bd_operatorgroup", "number", "G-KCZ", "createorg", HostFixture.currentOrg(),
				"operatorgrouptype", "KCZ", "enable", "1");
		DynamicObject keeper = saved("bd_operator", "operatornumber", "OP-KCZ", "operatorgrpid", stock.getPkValue(),
				"invalid", false);
		DynamicObject buyer = saved("bd_operator", "operatornumber", "OP-CGZ", "operatorgrpid",
				saved("bd_operatorgroup", "number", "G-CGZ", "createorg", HostFixture.currentOrg(), "operatorgrouptype",
						"CGZ", "enable", "1").getPkValue(), "invalid", false);
		// Row -1 asks for the header field's lookup. Its filters are applied to a load of
		// operators to get the pks the list would show.
		List<QFilter> clerks = view.beforeF7Select("receiveclerk", -1).getListFilterParameter().getQFilters();
		List<Object> shown = Arrays.stream(BusinessDataServiceHelper.load("bd_operator", "*",
				clerks.toArray(new QFilter[0]))).map(DynamicObject::getPkValue).toList();
		// Once the receiving org is cleared, the same lookup is expected to return null.
		model.setValue("receiveorg", null);

		assertTrue(shown.contains(keeper.getPkValue()));
		assertFalse(shown.contains(buyer.getPkValue()));
		assertNull(view.beforeF7Select("receiveclerk", -1));
		assertEquals(List.of("请选择分录行。", "请选择收货组织。"), view.getNotifications());
		assertAmount("0", model.getValue("discountrate", 1));
		assertAmount("5", model.getValue("discountrate", 2));
	}
}
