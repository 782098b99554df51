/*
 * Drives the purchase requisition form and its change bill through the form host. Tests open a
 * view with `requisition`, add rows with `line` and give the business type through `bizType` when
 * a save must pass. Org-level parameters set through `pmParams` switch on purchaser fitting and
 * automatic quotes. The material is bought in boxes of 12 pieces with 13% tax. Checks cover the
 * row values, the notifications raised in order, and the forms each action shows.
 */
package kd.scmc.pm.formplugin.apply;

import static kd.scmc.pm.HostFixture.n;
import static kd.scmc.pm.HostFixture.object;
import static kd.scmc.pm.HostFixture.open;
import static kd.scmc.pm.HostFixture.pmParams;
import static kd.scmc.pm.HostFixture.row;
import static kd.scmc.pm.HostFixture.save;
import static kd.scmc.pm.HostFixture.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.FilterInfo;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.pm.HostFixture;

/**
 * The purchase requisition form: the quantities and amounts of its rows, the purchaser a material fits, the automatic
 * price quote, the lookups, reports and mall purchase it opens, and its change bill's rows.
 */
class PurApplyFormTest {

	/**
	 * Master data saved once in boot: the unit precisions, the box conversion and the material's
	 * purchase unit feed every row's quantities.
	 */
	private static DynamicObject currency;
	private static DynamicObject pieces;
	private static DynamicObject boxes;
	private static DynamicObject vat13;
	private static DynamicObject master;
	private static DynamicObject material;

	@BeforeAll
	static void boot() {
		HostFixture.boot();
		currency = saved("bd_currency", "number", "CNY-R", "amtprecision", 2, "priceprecision", 4);
		pieces = saved("bd_measureunits", "number", "PCS-R", "precision", 0, "precisionaccount", "1");
		boxes = saved("bd_measureunits", "number", "BOX-R", "precision", 1, "precisionaccount", "1");
		vat13 = saved("bd_taxrate", "number", "VAT13-R", "taxrate", n("13"));
		master = saved("bd_material", "number", "M-R", "name", "Bolt", "baseunit", pieces, "taxrate", vat13);
		// A box is 12 pieces, so 2 boxes give a base quantity of 24.
		saved("bd_multimeasureunit", "materialid", master, "measureunitid", boxes, "numerator", n("12"),
				"denominator", n("1"));
		// The purchase info record the rows take as their material. Its master supplies the name,
		// base unit and tax rate.
		material = saved("bd_materialpurchaseinfo", "masterid", master, "purchaseunit", boxes);
	}

	/**
	 * A new requisition of the given org in a currency of 2 amount and 4 price decimals.
	 */
	private static FormView requisition(DynamicObject org) {
		FormView view = open("pm_purapplybill");
		view.getModel().setValue("org", org.getPkValue());
		view.getModel().setValue("currency", currency);
		return view;
	}

	/** The business type a requisition is saved with. */
	private static void bizType(IDataModel model) {
		// The business type is set as initial data, between beginInit and endInit, rather than as
		// an edit of the user.
		model.beginInit();
		model.setValue("biztype", saved("bd_biztype", "number", "110"));
		model.endInit();
	}

	/**
	 * Adds a row of the material in boxes with the applied quantity and price with tax, and
	 * returns its index.
	 */
	private static int line(IDataModel model, String applyQty, String priceAndTax) {
		int row = model.createNewEntryRow("billentry");
		model.setValue("material", material.getPkValue(), row);
		model.setValue("unit", boxes.getPkValue(), row);
		model.setValue("applyqty", n(applyQty), row);
		model.setValue("priceandtax", n(priceAndTax), row);
		return row;
	}

	/**
	 * Compares by value through compareTo, so scale does not count.
	 */
	private static void assertAmount(String expected, Object actual) {
		assertEquals(0, n(expected).compareTo((BigDecimal) actual), () -> expected + " <> " + actual);
	}

	@Test
	void enteringALineWorksOutItsQuantitiesAndAmountsAndSaveStoresIt() {
		FormView view = requisition(HostFixture.currentOrg());
		IDataModel model = view.getModel();

		int row = line(model, "2", "113");
		bizType(model);
		OperationResult saved = view.invokeOperation("save");

		// The row's purchasing org defaults to the bill's org, and its tax rate to the material's
		// 13%.
		DynamicObject purchasingOrg = (DynamicObject) model.getValue("entrypurog", row);
		assertEquals(HostFixture.currentOrg().getPkValue(), purchasingOrg.getPkValue());
		assertEquals(vat13.getPkValue(), ((DynamicObject) model.getValue("taxrateid", row)).getPkValue());
		// From 2 boxes at 113: quantity 2, base quantity 2 × 12 = 24, price 113 / 1.13 = 100, tax
		// 2 × 13 = 26, total 226.
		assertAmount("2", model.getValue("qty", row));
		assertEquals(pieces.getPkValue(), ((DynamicObject) model.getValue("baseunit", row)).getPkValue());
		assertAmount("24", model.getValue("baseqty", row));
		assertAmount("100", model.getValue("price", row));
		assertAmount("26", model.getValue("taxamount", row));
		assertAmount("226", model.getValue("totalallamount"));
		assertTrue(saved.isSuccess(), () -> saved.getAllErrorOrValidateInfo().toString());
	}

	@Test
	void aNewMaterialClearsTheLineAndBringsThePurchaserItFits() {
		DynamicObject org = saved("bos_org", "number", "ORG-FIT");
		// Purchaser fitting is on for this org. The buyer belongs to an enabled CGZ group created
		// by the org and is tied to the material's master.
		pmParams(org, "purapplyfitoperator", true);
		DynamicObject group = saved("bd_operatorgroup", "number", "G-FIT", "createorg", org, "operatorgrouptype",
				"CGZ", "enable", "1");
		DynamicObject buyer = saved("bd_operator", "operatornumber", "OP-FIT", "operatorgrpid", group.getPkValue(),
				"invalid", false);
		saved("msbd_datactrl", "material", master, "operator", buyer);
		FormView view = requisition(org);
		IDataModel model = view.getModel();
		int row = line(model, "2", "113");

		// Clearing and picking the material again resets the row's quantity and amounts to zero
		// and fills in the buyer and group fitted to the material.
		model.setValue("material", null, row);
		model.setValue("material", material.getPkValue(), row);

		assertAmount("0", model.getValue("applyqty", row));
		assertAmount("0", model.getValue("amountandtax", row));
		assertAmount("0", model.getValue("totalallamount"));
		assertEquals(buyer.getPkValue(), ((DynamicObject) model.getValue("entryoperator", row)).getPkValue());
		assertEquals(group.getPkValue(), ((DynamicObject) model.getValue("entryoperatorgroup", row)).getPkValue());
	}

	@Test
	void withAutomaticQuotesAMaterialTakesItsPriceListPrice() {
		DynamicObject org = saved("bos_org", "number", "ORG-QUOTE");
		// Automatic quotes are on for this org, and a price list of status C of the same org
		// prices the material at 10.6 with 6% tax.
		pmParams(org, "isautoquote", true);
		DynamicObject vat6 = saved("bd_taxrate", "number", "VAT6-R", "taxrate", n("6"));
		DynamicObject prices = object("pm_purpricelist", "org", org, "status", "C");
		row(prices, "priceentryentity", "material", material, "priceandtax", n("10.6"), "price", n("10"), "taxrateid",
				vat6, "priceeffectdate", HostFixture.date("2026-01-01"));
		save(prices);
		FormView view = requisition(org);
		IDataModel model = view.getModel();
		int row = model.createNewEntryRow("billentry");
		// The quantity is entered before the material, so the quote is applied to 5 units: 5 ×
		// 10.6 = 53.
		model.setValue("qty", n("5"), row);

		model.setValue("material", material.getPkValue(), row);

		assertAmount("10.6", model.getValue("priceandtax", row));
		assertAmount("6", model.getValue("taxrate", row));
		assertAmount("53", model.getValue("amountandtax", row));
		assertAmount("53", model.getValue("totalallamount"));
	}

	@Test
	void lookupsAndQueriesNeedWhatTheyFilterBy() {
		FormView view = requisition(HostFixture.currentOrg());
		IDataModel model = view.getModel();
		line(model, "1", "10");
		model.setValue("billno", "PR-Q");

		// Without a business type the supplier lookup is refused (null), raising the first
		// notification.
		assertNull(view.beforeF7Select("supplier", 0));
		// A business type of category VMI adds a supplier filter on enablevmi, first of two
		// filters.
		model.setValue("biztype", saved("bd_biztype", "number", "VMI-R", "bizcategory", "VMI").getPkValue());
		ListShowParameter suppliers = view.beforeF7Select("supplier", 0);
		// The inventory query and quota ordering each end in a notification here; neither shows a
		// form, as the last assertion checks.
		view.invokeOperation("scmcavbinvquery");
		view.invokeOperation("quota");
		DynamicObject dept = saved("bos_org", "number", "DEPT-R");
		// Links the current org to DEPT-R under view types 15 and 01, so that department is
		// offered by the department lookup.
		saved("bos_org_biz", "fromorg", HostFixture.currentOrg(), "fromviewtype", "15", "toorg", dept, "toviewtype",
				"01");
		DynamicObject home = saved("bos_org", "number", "HOME-R");
		// Picking the business user fills the department from that user's org, HOME-R.
		model.setValue("bizuser", saved("bos_user", "number", "U-R", "org", home).getPkValue());
		ListShowParameter depts = view.beforeF7Select("dept", -1);

		assertEquals(2, suppliers.getListFilterParameter().getQFilters().size());
		assertEquals(home.getPkValue(), ((DynamicObject) model.getValue("dept")).getPkValue());
		// The department lookup's first filter lists the current org, the linked department and
		// the user's own org.
		assertTrue(((List<?>) depts.getListFilterParameter().getQFilters().get(0).getValue())
				.containsAll(List.of(HostFixture.currentOrg().getPkValue(), dept.getPkValue(), home.getPkValue())));
		assertEquals("enablevmi", suppliers.getListFilterParameter().getQFilters().get(0).getProperty());
		assertEquals(List.of("请选择业务类型。", "请录入“物料明细”和“收货组织”。", "单据“PR-Q”不符合配额下单条件。"),
				view.getNotifications());
		assertTrue(view.getShownForms().isEmpty());
	}

	@Test
	void theReportsOpenForTheSelectedRows() {
		DynamicObject demand = saved("bos_org", "number", "ORG-DEMAND");
		DynamicObject other = saved("bos_org", "number", "ORG-OTHER");
		FormView view = requisition(HostFixture.currentOrg());
		IDataModel model = view.getModel();
		line(model, "1", "10");
		line(model, "1", "10");
		// The two rows have different demand orgs, so querying both at once is refused with a
		// notification.
		model.setValue("entryreqorg", demand.getPkValue(), 0);
		model.setValue("entryreqorg", other.getPkValue(), 1);

		((EntryGrid) view.getControl("billentry")).selectRows(0, 1);
		view.clickItem("tbmainentry", "openorderbillquery", null);
		// After clicking row 0 alone, the report opens for that row's demand org and material.
		view.clickRow("billentry", 0);
		view.clickItem("tbmainentry", "openorderbillquery", null);

		assertEquals(List.of("请勾选需求组织相同的数据进行查询。"), view.getNotifications());
		FilterInfo filter = ((ReportShowParameter) view.getShownForms().get(0)).getQueryParam().getFilter();
		assertEquals("pm_openorderbillrpt_new", view.getShownForms().get(0).getFormId());
		assertEquals(demand.getPkValue(), filter.getValue("headreqorg"));
		assertEquals(material.getPkValue(), ((List<?>) filter.getValue("headmaterial")).stream()
				.map(value -> ((DynamicObject) value).getPkValue()).findFirst().get());
	}

	@Test
	void aSavedRequisitionIsBoughtInTheMallAndShowsItsMallOrders() {
		FormView unsaved = requisition(HostFixture.currentOrg());
		line(unsaved.getModel(), "1", "11.3");
		// A requisition not yet saved is refused a mall purchase with a notification and shows no
		// form.
		unsaved.invokeOperation("malpurchase");
		FormView view = requisition(HostFixture.currentOrg());
		line(view.getModel(), "1", "11.3");
		bizType(view.getModel());
		view.invokeOperation("save");

		view.invokeOperation("malpurchase");
		view.invokeOperation("showmalorder");

		assertEquals(List.of("请选择要商城采购的物料明细。"), unsaved.getNotifications());
		assertTrue(unsaved.getShownForms().isEmpty());
		FormShowParameter purchase = view.getShownForms().get(0);
		Object entryId = view.getModel().getEntryRowEntity("billentry", 0).getPkValue();
		assertEquals("mal_purchase", purchase.getFormId());
		// The mall form gets, as JSON, the saved bill's id mapped to the ids of its rows.
		assertEquals("{\"" + view.getModel().getDataEntity().getPkValue() + "\":[\"" + entryId + "\"]}",
				purchase.getCustomParam("malpurchaserows"));
		// Showing mall orders opens a list of mal_order bills as the second form.
		assertEquals("mal_order", ((ListShowParameter) view.getShownForms().get(1)).getBillFormId());
	}

	@Test
	void aChangeBillTotalsItsRowsButTheCancelledAndKeepsALineType() {
		DynamicObject standard = saved("bd_linetype", "number", "LT-STD");
		DynamicObject service = saved("bd_linetype", "number", "LT-SRV");
		FormView view = open("pm_xpurapplybill");
		IDataModel model = view.getModel();
		// Two change rows of 100 and 30, both of the standard line type and the material.
		for (String amount : List.of("100", "30")) {
			int row = model.createNewEntryRow("billentry");
			model.setValue("amountandtax", n(amount), row);
			model.setValue("linetype", standard.getPkValue(), row);
			model.setValue("material", material.getPkValue(), row);
		}

		// Row 1 gets change type C, which leaves its 30 out of the total, so the total is 100.
		model.setValue("entrychangetype", "C", 1);
		model.setValue("linetype", null, 0);
		model.setValue("entrychangetype", "A", 0);
		// Changing row 0's line type asks for confirmation. The first prompt is declined and the
		// type set again. After the second prompt is confirmed, row 0 holds the service type with
		// its material cleared, while row 1 keeps its material.
		model.setValue("linetype", service.getPkValue(), 0);
		view.answerConfirm(MessageBoxResult.No);
		model.setValue("linetype", service.getPkValue(), 0);
		view.answerConfirm(MessageBoxResult.Yes);

		assertAmount("100", model.getValue("totalallamount"));
		assertEquals(service.getPkValue(), ((DynamicObject) model.getValue("linetype", 0)).getPkValue());
		assertNull(model.getValue("material", 0));
		assertEquals(material.getPkValue(), ((DynamicObject) model.getValue("material", 1)).getPkValue());
	}

	@Test
	void aChangeOfAnAuditedRequisitionTakesEffectOnIt() {
		FormView view = requisition(HostFixture.currentOrg());
		line(view.getModel(), "2", "113");
		bizType(view.getModel());
		// Saves, submits and audits the requisition, then starts a business change. The change
		// bill is then found by its sourcebillid.
		HostFixture.operateAll(view, "save", "submit", "audit", "bizchange");
		DynamicObject requisition = view.getModel().getDataEntity();
		FormView change = open("pm_xpurapplybill", BusinessDataServiceHelper.loadSingle("pm_xpurapplybill", "id",
				new QFilter[] { new QFilter("sourcebillid", "=", requisition.getPkValue()) }).getPkValue());
		IDataModel model = change.getModel();

		// Row 0 is changed (type B) to 3 boxes, and a new row (type A) of 1 box at 113 is added.
		model.setValue("entrychangetype", "B", 0);
		model.setValue("qty", n("3"), 0);
		int added = model.createNewEntryRow("billentry");
		model.setValue("entrychangetype", "A", added);
		model.setValue("material", material.getPkValue(), added);
		model.setValue("qty", n("1"), added);
		model.setValue("priceandtax", n("113"), added);
		// Once the change is audited and made effective, the requisition holds 3 × 113 + 113 = 452
		// at version 2, and the change bill's active status is B.
		HostFixture.operateAll(change, "save", "submit", "audit", "bizvalid");

		DynamicObject changed = BusinessDataServiceHelper.loadSingle(requisition.getPkValue(), "pm_purapplybill");
		assertAmount("3", changed.getDynamicObjectCollection("billentry").get(0).get("qty"));
		assertAmount("113", changed.getDynamicObjectCollection("billentry").get(1).get("amountandtax"));
		assertAmount("452", changed.get("totalallamount"));
		assertEquals("2", changed.getString("version"));
		assertEquals("B", model.getValue("activestatus"));
	}
}
