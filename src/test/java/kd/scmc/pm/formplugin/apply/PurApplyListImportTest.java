/*
 * Covers the requisition list, importing requisitions, and the batch change bill that takes rows
 * of audited requisitions. Requisitions are written straight to storage by `requisition`, each
 * with one open row of 3 boxes (30 pieces). List views are opened per org, and rows are selected
 * before toolbar operations run. Imports go through the form host's importData, which gives one
 * OperationResult per bill. Refused bills get a null result and a notification instead.
 */
package kd.scmc.pm.formplugin.apply;

import static kd.scmc.pm.HostFixture.list;
import static kd.scmc.pm.HostFixture.n;
import static kd.scmc.pm.HostFixture.object;
import static kd.scmc.pm.HostFixture.reference;
import static kd.scmc.pm.HostFixture.row;
import static kd.scmc.pm.HostFixture.save;
import static kd.scmc.pm.HostFixture.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.pm.HostFixture;

/**
 * The requisition list (material names, quota orders, the execution report), the import of requisitions and the
 * batch change that takes rows of audited requisitions.
 */
class PurApplyListImportTest {

	/**
	 * Master data saved once in boot: a box of the material is 10 pieces, and its purchase info is
	 * coded M-L so imports can refer to it.
	 */
	private static DynamicObject pieces;
	private static DynamicObject boxes;
	private static DynamicObject material;
	private static DynamicObject vat13;

	@BeforeAll
	static void boot() {
		HostFixture.boot();
		pieces = saved("bd_measureunits", "number", "PCS-L", "precision", 0);
		boxes = saved("bd_measureunits", "number", "BOX-L", "precision", 0);
		DynamicObject master = saved("bd_material", "number", "M-L", "name", "Nut", "baseunit", pieces);
		saved("bd_multimeasureunit", "materialid", master, "measureunitid", boxes, "numerator", n("10"),
				"denominator", n("1"));
		material = saved("bd_materialpurchaseinfo", "number", "M-L", "masterid", master, "purchaseunit", boxes);
		vat13 = saved("bd_taxrate", "number", "VAT13-L", "taxrate", n("13"));
	}

	/**
	 * Stores a requisition of the org, bill number, status and bill type (which may be null), open
	 * and unchanged, with one row of 3 boxes, 30 pieces.
	 */
	private static DynamicObject requisition(DynamicObject org, String billNo, String status, DynamicObject type) {
		DynamicObject bill = object("pm_purapplybill", "org", org, "billno", billNo, "billstatus", status, "billtype",
				type, "closestatus", "A", "cancelstatus", "A", "changestatus", "A");
		row(bill, "billentry", "material", material, "unit", boxes, "baseunit", pieces, "qty", n("3"), "baseqty",
				n("30"), "rowclosestatus", "A");
		return save(bill);
	}

	@Test
	void theListShowsTheMaterialsNameWhereARowHasNone() {
		DynamicObject org = saved("bos_org", "number", "ORG-LIST");
		DynamicObject bill = requisition(org, "PR-NAMES", "A", null);

		// The org's list holds only this bill. The row stores no material name, so the list shows
		// the material's name, "Nut".
		List<DynamicObject> rows = list("pm_purapplybill", org).getRows();

		assertEquals(List.of(bill.getPkValue()), rows.stream().map(DynamicObject::getPkValue).toList());
		assertEquals("Nut", rows.get(0).getDynamicObjectCollection("billentry").get(0).getString("materialname"));
	}

	@Test
	void quotaOrdersAreMadeOnlyFromAuditedRequisitionsOfOneOrgAndType() {
		DynamicObject org = saved("bos_org", "number", "ORG-QUOTA");
		DynamicObject type = saved("bos_billtype", "number", "BT-QUOTA");
		DynamicObject draft = requisition(org, "PR-DRAFT", "A", type);
		DynamicObject audited = requisition(org, "PR-AUDITED", "C", type);
		DynamicObject foreign = requisition(saved("bos_org", "number", "ORG-FOREIGN"), "PR-FOREIGN", "C", type);
		ListView mixed = list("pm_purapplybill", org);
		// One view mixes orgs, one selects a draft (status A) and one an audited requisition
		// (status C) alone.
		mixed.select(audited.getPkValue(), null);
		mixed.select(foreign.getPkValue(), null);
		ListView unaudited = list("pm_purapplybill", org);
		unaudited.select(draft.getPkValue(), null);
		ListView view = list("pm_purapplybill", org);
		view.select(audited.getPkValue(), null);

		mixed.invokeOperation("quota");
		unaudited.invokeOperation("quota");
		view.invokeOperation("quota");

		assertEquals(List.of("请选择“申请组织”和“单据类型”均相同的采购申请单。"), mixed.getNotifications());
		// Mixed orgs raise a notification. The draft raises a confirmation naming its bill number.
		assertEquals("单据“PR-DRAFT”不符合配额下单条件。", unaudited.getConfirm().message);
		FormShowParameter quota = view.getShownForms().get(0);
		assertEquals("pm_quotaorder", quota.getFormId());
		// The audited bill opens the quota order form with its org and the list of the chosen bill
		// ids.
		assertEquals(org.getPkValue(), quota.getCustomParam("org"));
		assertEquals(List.of(audited.getPkValue()), quota.getCustomParam("billids"));
	}

	@Test
	void theExecutionReportNeedsAuditedRequisitionsOfOneOrg() {
		DynamicObject org = saved("bos_org", "number", "ORG-EXEC");
		DynamicObject audited = requisition(org, "PR-EXEC", "C", null);
		// The bill's business time becomes the report's start date.
		audited.set("biztime", HostFixture.date("2026-03-02"));
		save(audited);
		ListView none = list("pm_purapplybill", org);
		ListView view = list("pm_purapplybill", org);
		view.select(audited.getPkValue(), null);

		// With nothing selected the execution report is refused with a notification. With the
		// audited bill selected it opens pm_purapplyrpt.
		none.clickItem("toolbarap", "bar_billexecquery", null);
		view.clickItem("toolbarap", "bar_billexecquery", null);

		assertEquals(List.of("请选择要执行的数据。"), none.getNotifications());
		assertEquals("pm_purapplyrpt", view.getShownForms().get(0).getFormId());
		assertEquals(HostFixture.date("2026-03-02"), ((kd.bos.report.ReportShowParameter) view.getShownForms().get(0))
				.getQueryParam().getFilter().getValue("startdate"));
	}

	@Test
	void anImportedRequisitionIsCompletedFromItsOrgTypeMaterialsAndTheirPurchasers() {
		DynamicObject yuan = saved("bd_currency", "number", "CNY-I", "amtprecision", 2, "priceprecision", 4);
		DynamicObject org = saved("bos_org", "number", "ORG-IMPORT", "basecurrency", yuan);
		// A user-org row for user 1 and view type 02 lets this org pass the import's org check;
		// ORG-NOPERM, which has none, is refused below.
		saved("perm_userorg", "user", 1L, "org", org, "viewtype", "02");
		HostFixture.pmParams(org, "purapplyfitoperator", true);
		DynamicObject group = saved("bd_operatorgroup", "number", "G-IMPORT", "createorg", org, "operatorgrouptype",
				"CGZ", "enable", "1");
		DynamicObject buyer = saved("bd_operator", "operatornumber", "OP-IMPORT", "operatorgrpid", group.getPkValue(),
				"invalid", false);
		saved("msbd_datactrl", "material", material.getDynamicObject("masterid"), "operator", buyer);
		DynamicObject standard = saved("bd_biztype", "number", "BZ-STD");
		// The bill type is bound to the requisition form through an entity object whose id is the
		// form number.
		DynamicObject form = object("bos_entityobject");
		form.set("id", "pm_purapplybill");
		DynamicObject type = saved("bos_billtype", "number", "BT-IMPORT", "billformid", form);
		// The bill type parameter makes BZ-STD the default business type of this bill type, so the
		// import fills it in.
		DynamicObject parameter = object("pm_billtypeparameter", "formid", "pm_purapplybill", "billtype", type);
		row(parameter, "entryentity", "biztype", standard, "isdefault", true);
		save(parameter);
		// The imported bill gives only org, bill type and one row of material, quantity, price
		// with tax and tax rate, by number.
		Map<String, Object> line = new HashMap<>();
		line.put("material", reference("M-L"));
		line.put("applyqty", n("2"));
		line.put("priceandtax", n("11.3"));
		line.put("taxrateid", reference("VAT13-L"));
		Map<String, Object> bill = new HashMap<>();
		bill.put("org", reference("ORG-IMPORT"));
		bill.put("billtype", reference("BT-IMPORT"));
		bill.put("billentry", List.of(line));

		OperationResult result = HostFixture.open("pm_purapplybill").importData(List.of(bill)).get(0);

		assertTrue(result.isSuccess(), () -> result.getAllErrorOrValidateInfo().toString());
		DynamicObject imported = BusinessDataServiceHelper.loadSingle(result.getSuccessPkIds().get(0),
				"pm_purapplybill");
		DynamicObject entry = imported.getDynamicObjectCollection("billentry").get(0);
		// Filled in by the import: creation type 1, the default business type, the org's base
		// currency, the purchase unit in boxes, base quantity 2 × 10 = 20, total 2 × 11.3 = 22.6,
		// and the fitted buyer and group.
		assertEquals("1", imported.getString("billcretype"));
		assertEquals(standard.getPkValue(), imported.getDynamicObject("biztype").getPkValue());
		assertEquals(yuan.getPkValue(), imported.getDynamicObject("currency").getPkValue());
		assertEquals(boxes.getPkValue(), entry.getDynamicObject("unit").getPkValue());
		assertEquals(0, n("20").compareTo(entry.getBigDecimal("baseqty")));
		assertEquals(0, n("22.6").compareTo(imported.getBigDecimal("totalallamount")));
		assertEquals(0, n("13").compareTo(entry.getBigDecimal("taxrate")));
		assertEquals(buyer.getPkValue(), entry.getDynamicObject("entryoperator").getPkValue());
		assertEquals(group.getPkValue(), entry.getDynamicObject("entryoperatorgroup").getPkValue());
	}

	@Test
	void anImportIsRefusedForAnOrgWithoutPermissionOrASupplierOutsideIt() {
		saved("bos_org", "number", "ORG-NOPERM");
		DynamicObject org = saved("bos_org", "number", "ORG-SUPPLIED");
		saved("perm_userorg", "user", 1L, "org", org, "viewtype", "02");
		saved("bd_supplier", "number", "S-ELSEWHERE", "createorg", saved("bos_org", "number", "ORG-ELSEWHERE"));
		DynamicObject form = object("bos_entityobject");
		form.set("id", "pm_purapplybill");
		saved("bos_billtype", "number", "BT-REFUSE", "billformid", form);
		Map<String, Object> refused = new HashMap<>();
		refused.put("org", reference("ORG-NOPERM"));
		Map<String, Object> foreignSupplier = new HashMap<>();
		foreignSupplier.put("org", reference("ORG-SUPPLIED"));
		foreignSupplier.put("billtype", reference("BT-REFUSE"));
		foreignSupplier.put("supplier", reference("S-ELSEWHERE"));
		FormView view = HostFixture.open("pm_purapplybill");

		// The first bill names an org the user may not use. The second names a supplier created by
		// another org.
		List<OperationResult> results = view.importData(List.of(refused, foreignSupplier));
		Map<String, Object> byId = new HashMap<>();
		Object byIdOrg = saved("bos_org", "number", "ORG-BYID").getPkValue();
		// An org given as a map of its id is checked the same way, and the notification names the
		// id.
		byId.put("org", Map.of("id", byIdOrg));
		List<OperationResult> apiResults = view.importData(List.of(byId));

		// Each refused bill yields a null result in its place, with one notification each, in
		// order.
		assertNull(results.get(0));
		assertNull(results.get(1));
		assertNull(apiResults.get(0));
		assertEquals(List.of("申请组织“ORG-NOPERM”不在用户权限范围内。", "供应商“S-ELSEWHERE”不在该采购组织的使用范围内。",
				"申请组织“" + byIdOrg + "”不在用户权限范围内。"), view.getNotifications());
	}

	@Test
	void aBatchChangeTakesTheChosenRequisitionRowsAndConvertsItsNewQuantity() {
		DynamicObject org = saved("bos_org", "number", "ORG-BATX");
		DynamicObject taken = requisition(org, "PR-TAKEN", "C", null);
		// A batch change bill already holding the first requisition's row with change status A, so
		// that row is left out of the lookup.
		DynamicObject other = object("pm_batxpurapplybill", "org", org);
		row(other, "entryentity", "xsbillentryid", taken.getDynamicObjectCollection("billentry").get(0).getPkValue(),
				"changestatus", "A");
		save(other);
		DynamicObject requisition = requisition(org, "PR-CHANGED", "C", null);
		DynamicObject source = requisition.getDynamicObjectCollection("billentry").get(0);
		FormView view = HostFixture.open("pm_batxpurapplybill");
		IDataModel model = view.getModel();
		model.setValue("org", org.getPkValue());

		// Clicking the bill number opens the requisition rows in the batch-change layout, filtered
		// by org.
		view.click("xsbillno");
		ListShowParameter shown = (ListShowParameter) view.getShownForms().get(0);
		ListView candidates = (ListView) view.openShownForm(0);
		// Selecting one row and returning it fills the batch row with its bill number and row id.
		candidates.select(requisition.getPkValue(), source.getPkValue());
		candidates.returnDataToParent(candidates.getSelectedRows());
		candidates.close();
		// 5 boxes at 10 pieces a box give a base quantity of 50 after the change.
		model.setValue("afterqty", n("5"), 0);

		assertEquals("pm_purapplybill_bclayout", shown.getBillFormId());
		// The lookup's filter on billentry.id carries the rows already taken by other batch
		// changes.
		QFilter excluded = shown.getListFilterParameter().getQFilters().stream()
				.filter(filter -> "billentry.id".equals(filter.getProperty())).findFirst().get();
		assertTrue(((List<?>) excluded.getValue()).contains(taken.getDynamicObjectCollection("billentry").get(0)
				.getPkValue()));
		assertEquals("PR-CHANGED", model.getValue("xsbillno", 0));
		assertEquals(source.getPkValue(), model.getValue("xsbillentryid", 0));
		assertEquals(0, n("50").compareTo((BigDecimal) model.getValue("afterbaseqty", 0)));
		// Clearing the bill number clears the row's material and resets the new quantity to zero.
		model.setValue("xsbillno", "", 0);
		assertNull(model.getValue("material", 0));
		assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) model.getValue("afterqty", 0)));
	}

	@Test
	void clearingTheRequisitionOfARowThatIsNotFocusedClearsThatRow() {
		FormView view = HostFixture.open("pm_batxpurapplybill");
		IDataModel model = view.getModel();
		model.setValue("org", saved("bos_org", "number", "ORG-BATX2").getPkValue());
		// Two rows each get a bill number and the material.
		for (int row = 0; row < 2; row++) {
			model.createNewEntryRow("entryentity");
			model.setValue("xsbillno", "PR-" + row, row);
			model.setValue("material", material.getPkValue(), row);
		}

		// Clearing row 0's number while row 1 was the last one edited clears row 0 alone.
		model.setValue("xsbillno", "", 0);

		assertNull(model.getValue("material", 0));
		assertEquals(material.getPkValue(), ((DynamicObject) model.getValue("material", 1)).getPkValue());
	}
}
