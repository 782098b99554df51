/*
 * Tests the quota order flow. The quota order form lists requisition rows of quota-controlled
 * materials for the user's purchase org. The quotacalculate operation opens a push form whose
 * result rows split each requisition row over suppliers by rate: from an assigned quota scheme
 * under pattern A, or from purchase quotas matched by an application scheme under pattern B. The
 * generateorder operation then makes purchase orders through a conversion rule. The units and a
 * default requisition-to-order rule are saved once and shared. push() opens the push form directly
 * with the same custom parameters, so split details can be tested without the list.
 */
package kd.scmc.pm.formplugin.basedata;

import static kd.scmc.pm.HostFixture.date;
import static kd.scmc.pm.HostFixture.n;
import static kd.scmc.pm.HostFixture.object;
import static kd.scmc.pm.HostFixture.row;
import static kd.scmc.pm.HostFixture.save;
import static kd.scmc.pm.HostFixture.saved;
import static kd.scmc.pm.formplugin.basedata.QuotaAssignmentAndPatternTest.pattern;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.host.DataStore;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.pm.HostFixture;

/**
 * Quota orders: the requisition rows of quota controlled materials that the quota order form lists, their split over
 * the suppliers of their quota schemes or purchase quotas, and the orders generated from the split.
 */
class QuotaOrderTest {

	/**
	 * Base unit with precision 0; quantities in pieces are whole numbers, for example 10 boxes
	 * gives 120.
	 */
	private static DynamicObject piece;
	/**
	 * Purchase unit with precision 2, which allows the split box quantities in these tests such as
	 * 2.5.
	 */
	private static DynamicObject box;

	@BeforeAll
	static void boot() {
		HostFixture.boot();
		piece = saved("bd_measureunits", "number", "QO-PCS", "precision", 0);
		box = saved("bd_measureunits", "number", "QO-BOX", "precision", 2);
		// An enabled default rule from requisitions to purchase orders. The order tests expect
		// generation to work with the push form's starting rule, and the rule lookup test expects
		// that starting rule to be offered.
		saved("botp_crlist", "id", String.valueOf(DataStore.newId()), "sourceentitynumber", "pm_purapplybill",
				"targetentitynumber", "pm_purorderbill", "enabled", "1", "isdefrule", true);
	}

	@AfterEach
	void bootUser() {
		HostFixture.boot();
	}

	/** A purchase organisation that the current user, a new one, may work in. */
	private static DynamicObject org(String number) {
		// Each call also makes a new current user, so this helper should run before anything that
		// depends on the user. The list then holds only this test's requisitions.
		long user = HostFixture.newUser();
		DynamicObject org = saved("bos_org", "number", number);
		saved("perm_userorg", "user", user, "org", org, "viewtype", "02");
		return org;
	}

	/** A quota controlled material counted in pieces and bought in boxes of twelve. */
	private static DynamicObject material(String number) {
		return HostFixture.material(number, piece, box, "12");
	}

	private static DynamicObject supplier(String number) {
		// Purchasing suppliers not on hold. The failing-order test drops 1 from this function list
		// and expects that supplier to be refused as lacking the purchase function.
		return saved("bd_supplier", "number", number, "bizfunction", ",1,2,3,4,", "purchasehold", false);
	}

	/** An audited requisition of the organisation for boxes of the material. */
	private static DynamicObject requisition(DynamicObject org, DynamicObject material, String boxes) {
		// The bill number comes from the material number, so each material gets one requisition.
		// Its base quantity is boxes times twelve, for example "10" gives 120 pieces, matching the
		// conversion from material().
		DynamicObject bill = object("pm_purapplybill", "billno", "PR-" + material.getString("number"), "org", org,
				"biztime", new Date(), "billstatus", "C", "closestatus", "A");
		row(bill, "billentry", "material", material, "materialmasterid", material.getDynamicObject("masterid"), "qty",
				n(boxes), "unit", box, "baseqty", n(boxes).multiply(n("12")), "baseunit", piece, "rowclosestatus",
				"A", "rowterminatestatus", "A");
		return save(bill);
	}

	/** An audited quota scheme of the type for the material in the organisation: suppliers and rates of rank 1. */
	private static DynamicObject scheme(DynamicObject org, DynamicObject material, String type,
			Object... suppliersAndRates) {
		// Further arguments must come in supplier and rate pairs, because the loop reads index
		// i+1. The validity runs from 2024 to 2099, so requisitions dated now fall inside it.
		DynamicObject scheme = object("pm_quota", "number", "QS-" + material.getString("number"), "quotatype", type,
				"enable", "1", "status", "C", "org", org);
		DynamicObject validity = row(scheme, "entryentity", "effectdate", date("2024-01-01"), "expirydate",
				date("2099-12-31"));
		for (int i = 0; i < suppliersAndRates.length; i += 2) {
			row(validity, "subentryentity", "supplier", suppliersAndRates[i], "quotarate",
					n((String) suppliersAndRates[i + 1]), "supplyrank", 1);
		}
		save(scheme);
		// The assignment is what links the scheme to the material in the org. A material without
		// one is reported as not meeting the quota requirements.
		saved("pm_quotaassign", "org", org, "quota", scheme, "material", material);
		return scheme;
	}

	/** The quota order form of the current user, the rows of the requisitions selected. */
	private static FormView quotaOrder(DynamicObject... requisitions) {
		FormView view = HostFixture.open("pm_quotaorder");
		BillList list = view.getControl("billlistap");
		for (ListSelectedRow row : list.getRows()) {
			for (DynamicObject requisition : requisitions) {
				if (requisition.getPkValue().equals(row.getPrimaryKeyValue())) {
					list.getSelectedRows().add(row);
				}
			}
		}
		return view;
	}

	/** An audited purchase quota of the organisation for the material: suppliers and rates of rank 1. */
	private static DynamicObject purchaseQuota(DynamicObject org, DynamicObject material, Object... suppliersAndRates) {
		DynamicObject quota = object("pm_purquota", "number", "PQ-" + material.getString("number"), "org", org,
				"enable", "1", "status", "C");
		for (int i = 0; i < suppliersAndRates.length; i += 2) {
			row(quota, "entryentity", "materialmasterid", material.getDynamicObject("masterid"), "supplier",
					suppliersAndRates[i], "quotarate", n((String) suppliersAndRates[i + 1]), "supplyrank", 1,
					"effectdate", date("2024-01-01"), "expirydate", date("2099-12-31"));
		}
		return save(quota);
	}

	/** The push form of the quota pattern opened for the rows of the requisitions, as the quota order opens it. */
	private static FormView push(String pattern, Object appScheme, DynamicObject org, DynamicObject... requisitions) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("pm_quotapushorder");
		List<Long> rows = new ArrayList<>();
		for (DynamicObject requisition : requisitions) {
			requisition.getDynamicObjectCollection("billentry").forEach(row -> rows.add((Long) row.getPkValue()));
		}
		parameter.setCustomParam("entryid", rows);
		parameter.setCustomParam("org", org.getPkValue());
		parameter.setCustomParam("quotaPattern", pattern);
		parameter.setCustomParam("quotascheme", appScheme);
		return FormView.open(parameter);
	}

	/**
	 * Casts without a null check, so it suits only fields the push form has filled.
	 */
	private static BigDecimal decimal(IDataModel model, String field, int row) {
		return (BigDecimal) model.getValue(field, row);
	}

	private static Object pk(IDataModel model, String field, int row) {
		return ((DynamicObject) model.getValue(field, row)).getPkValue();
	}

	/**
	 * Under pattern A, 10 boxes at rates of 60 and 40 split into 6 and 4 boxes. The first line's
	 * base quantity is 6 × 12 = 72 pieces. Generating from both lines makes one order per supplier
	 * with that supplier's quantity, and closes the push form.
	 */
	@Test
	void aSchemeSplitsTheSelectedRequisitionRowAndEachSupplierGetsAnOrder() {
		pattern("A");
		DynamicObject org = org("QO-ORG-A");
		DynamicObject material = material("QO-MA");
		DynamicObject first = supplier("QO-S1");
		DynamicObject second = supplier("QO-S2");
		scheme(org, material, "A", first, "60", second, "40");
		FormView view = quotaOrder(requisition(org, material, "10"));

		view.invokeOperation("quotacalculate");
		// Shown form 0 is the push form that quotacalculate opened.
		FormView push = view.openShownForm(0);
		IDataModel lines = push.getModel();

		assertEquals(2, lines.getEntryRowCount("resultentryentity"));
		assertEquals(first.getPkValue(), pk(lines, "resultsupplier", 0));
		assertEquals(0, n("6").compareTo(decimal(lines, "quotaqty", 0)));
		assertEquals(0, n("72").compareTo(decimal(lines, "baseqty", 0)));
		assertEquals(0, n("4").compareTo(decimal(lines, "quotaqty", 1)));
		assertEquals("按照配额方案计算，1张（共1行）采购申请单被拆分为2行。", ((Label) push.getControl("labelap")).getText());

		((EntryGrid) push.getControl("resultentryentity")).selectRows(0, 1);
		push.invokeOperation("generateorder");

		assertTrue(push.isClosed(), push.getNotifications()::toString);
		// Index 1 is the order list shown after generation, since index 0 is the push form. Its
		// filter is used to load exactly the orders just made.
		ListShowParameter orders = (ListShowParameter) view.getShownForms().get(1);
		DynamicObject[] made = BusinessDataServiceHelper.load("pm_purorderbill", "*",
				orders.getListFilterParameter().getFilter().toArray());
		assertEquals(2, made.length);
		for (DynamicObject order : made) {
			boolean fromFirst = first.getPkValue().equals(order.getDynamicObject("supplier").getPkValue());
			assertEquals(0, n(fromFirst ? "6" : "4").compareTo(
					order.getDynamicObjectCollection("billentry").get(0).getBigDecimal("qty")));
		}
	}

	/**
	 * Under pattern B, the application scheme field is shown. A purchase quota of 70 and 30 splits
	 * 10 boxes into 7 and 3. The second line has 3 × 12 = 36 pieces. Each line names the matched
	 * quota and the scheme's calculation rule.
	 */
	@Test
	void purchaseQuotasOfTheApplicationSchemeSplitTheRowInThePurchaseQuotaPattern() {
		pattern("B");
		DynamicObject org = org("QO-ORG-B");
		DynamicObject material = material("QO-MB");
		DynamicObject first = supplier("QO-B1");
		DynamicObject second = supplier("QO-B2");
		DynamicObject calRule = saved("msbd_quotacalrule", "number", "QO-CAL");
		// The match keys org, material and validdate fit the purchase quota, which has the same
		// org, the requisition's material master, and dates covering now.
		DynamicObject appScheme = saved("msbd_quotascheme", "number", "QO-APP", "matchkeys", "org,material,validdate",
				"quotacalrule", calRule);
		DynamicObject quota = purchaseQuota(org, material, first, "70", second, "30");
		FormView view = quotaOrder(requisition(org, material, "10"));

		view.getModel().setValue("quotascheme", appScheme.getPkValue());
		view.invokeOperation("quotacalculate");
		FormView push = view.openShownForm(0);
		IDataModel lines = push.getModel();

		assertTrue(view.isVisible("quotascheme"));
		assertEquals(2, lines.getEntryRowCount("resultentryentity"));
		assertEquals(second.getPkValue(), pk(lines, "resultsupplier", 1));
		assertEquals(0, n("7").compareTo(decimal(lines, "quotaqty", 0)));
		assertEquals(0, n("36").compareTo(decimal(lines, "baseqty", 1)));
		assertEquals(quota.getPkValue(), pk(lines, "purquotanum", 0));
		assertEquals(calRule.getPkValue(), pk(lines, "quotacalrule", 0));
		assertEquals("按照配额计算，选中的1行采购申请单分录中有1行被拆分为2行。", ((Label) push.getControl("labelap")).getText());
	}

	/**
	 * An application scheme without match keys is refused outright. One whose keys find no
	 * purchase quota gives a notification and an empty result.
	 */
	@Test
	void anApplicationSchemeNeedsMatchKeysAndQuotasThatMatch() {
		DynamicObject org = org("QO-ORG-KEYS");
		DynamicObject material = material("QO-MK");
		DynamicObject requisition = requisition(org, material, "10");
		DynamicObject keyless = saved("msbd_quotascheme", "number", "QO-KEYLESS");
		DynamicObject byMaterial = saved("msbd_quotascheme", "number", "QO-BYMAT", "matchkeys", "material");

		FormView withoutKeys = push("B", keyless.getPkValue(), org, requisition);
		FormView withoutQuota = push("B", byMaterial.getPkValue(), org, requisition);

		assertEquals("未找到配额应用方案或者匹配条件为空。", withoutKeys.getNotifications().get(0));
		assertEquals("所选数据没有符合匹配条件的采购配额。", withoutQuota.getNotifications().get(0));
		assertEquals(0, withoutQuota.getModel().getEntryRowCount("resultentryentity"));
	}

	/**
	 * A user with no purchase org gets two notifications on importapply and an empty list. With an
	 * org but no rows selected, quotacalculate is refused and opens nothing.
	 */
	@Test
	void theQuotaOrderAsksForAnOrganisationAndSelectedRows() {
		HostFixture.newUser();
		FormView unpermitted = HostFixture.open("pm_quotaorder");
		unpermitted.invokeOperation("importapply");

		org("QO-ORG-SEL");
		FormView view = HostFixture.open("pm_quotaorder");
		view.invokeOperation("quotacalculate");

		assertEquals(List.of("当前用户无采购组织权限。", "请输入采购组织。"), unpermitted.getNotifications());
		assertTrue(((BillList) unpermitted.getControl("billlistap")).getRows().isEmpty());
		assertEquals("请选择行", view.getNotifications().get(0));
		assertTrue(view.getShownForms().isEmpty());
	}

	/**
	 * For a row whose material has no assigned scheme, the user is asked first and no form opens
	 * until the answer is Yes. The push form then opens with zero rows split.
	 */
	@Test
	void aRowWithoutAQuotaIsCalculatedOnlyWhenTheUserConfirms() {
		pattern("A");
		DynamicObject org = org("QO-ORG-NONE");
		FormView view = quotaOrder(requisition(org, material("QO-MN"), "5"));

		view.invokeOperation("quotacalculate");
		assertEquals("当前选择的采购申请单中以下内容不符合配额计算要求，是否继续计算?", view.getConfirm().message);
		assertTrue(view.getShownForms().isEmpty());
		view.answerConfirm(MessageBoxResult.Yes);
		FormView push = view.openShownForm(0);

		assertEquals("按照配额方案计算，0张（共0行）采购申请单被拆分为0行。", ((Label) push.getControl("labelap")).getText());
	}

	/**
	 * Under pattern B with no application scheme chosen, calculation stops with a prompt to choose
	 * one.
	 */
	@Test
	void inThePurchaseQuotaPatternTheApplicationSchemeIsAsked() {
		pattern("B");
		DynamicObject org = org("QO-ORG-ASK");
		FormView view = quotaOrder(requisition(org, material("QO-MASK"), "5"));

		view.invokeOperation("quotacalculate");

		assertEquals("请选择配额应用方案。", view.getNotifications().get(0));
		assertTrue(view.getShownForms().isEmpty());
	}

	/**
	 * The list shows the org's two requisitions, and the material filter applied by importapply
	 * narrows it to one. The org lookup offers only the new user's org. Clearing the org clears
	 * the material filter and refuses the material lookup.
	 */
	@Test
	void theListFollowsTheOrganisationAndTheMaterialsAskedFor() {
		pattern("A");
		DynamicObject org = org("QO-ORG-LIST");
		DynamicObject asked = material("QO-ML1");
		requisition(org, asked, "1");
		requisition(org, material("QO-ML2"), "2");
		FormView view = HostFixture.open("pm_quotaorder");
		BillList list = view.getControl("billlistap");
		int all = list.getRows().size();

		view.getModel().setValue("querymaterial", new Object[] { asked.getPkValue() });
		view.invokeOperation("importapply");
		int onlyAsked = list.getRows().size();
		// Taken before the org is cleared, so it reflects the org the user was granted.
		ListShowParameter orgs = view.beforeF7Select("org", -1);
		view.getModel().setValue("org", null);

		assertEquals(2, all);
		assertEquals(1, onlyAsked);
		assertEquals(List.of(org.getPkValue()), HostFixture.offered("bos_org", orgs));
		assertEquals(null, view.getModel().getValue("querymaterial"));
		assertEquals(null, view.beforeF7Select("querymaterial", -1));
		assertEquals("请选择采购组织。", view.getNotifications().get(0));
	}

	/**
	 * Opened from requisitions with these custom parameters, the form takes the given org. It
	 * leaves the apply start date empty and lists only the given bill ids, even though another
	 * requisition of the same bill type exists.
	 */
	@Test
	void fromRequisitionsTheFormTakesTheirOrganisationAndBillType() {
		DynamicObject org = org("QO-ORG-FROM");
		DynamicObject billType = saved("bos_billtype", "number", "QO-BT");
		DynamicObject requisition = requisition(org, material("QO-MF"), "3");
		// The bill type is set after the first save, so the bill is saved again to store it.
		requisition.set("billtype", billType);
		save(requisition);
		requisition(org, material("QO-MF2"), "4");
		DynamicObject sameType = requisition(org, material("QO-MF3"), "5");
		sameType.set("billtype", billType);
		save(sameType);
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("pm_quotaorder");
		parameter.setCustomParam("ispurapplybill", true);
		parameter.setCustomParam("org", org.getPkValue());
		parameter.setCustomParam("billtype", billType.getPkValue());
		parameter.setCustomParam("billids", List.of(requisition.getPkValue()));

		FormView view = FormView.open(parameter);

		assertEquals(org.getPkValue(), ((DynamicObject) view.getModel().getValue("org")).getPkValue());
		assertEquals(null, view.getModel().getValue("applydate_startdate"));
		List<ListSelectedRow> rows = ((BillList) view.getControl("billlistap")).getRows();
		assertEquals(1, rows.size());
		assertEquals(requisition.getPkValue(), rows.get(0).getPrimaryKeyValue());
	}

	/**
	 * With one supplier at 100% and an auxiliary unit of pieces, 2 boxes first give auxqty 24.
	 * Changing the line to 5 boxes recounts both units as 5 × 12 = 60 pieces.
	 */
	@Test
	void aChangedQuotaQuantityIsCountedAgainInBaseAndAuxiliaryUnits() {
		DynamicObject org = org("QO-ORG-QTY");
		DynamicObject material = material("QO-MQ");
		scheme(org, material, "A", supplier("QO-Q1"), "100");
		DynamicObject requisition = requisition(org, material, "2");
		requisition.getDynamicObjectCollection("billentry").get(0).set("auxunit", piece);
		save(requisition);
		FormView push = push("A", null, org, requisition);
		IDataModel lines = push.getModel();
		// Read before the change, to hold the value the calculation produced.
		BigDecimal calculatedAux = decimal(lines, "auxqty", 0);

		lines.setValue("quotaqty", n("5"), 0);

		assertEquals(0, n("24").compareTo(calculatedAux));
		assertEquals(0, n("60").compareTo(decimal(lines, "baseqty", 0)));
		assertEquals(0, n("60").compareTo(decimal(lines, "auxqty", 0)));
	}

	@Test
	void ordersAreGeneratedOnlyWithADateARuleSelectedRowsAndTheirQuantities() {
		DynamicObject org = org("QO-ORG-GEN");
		DynamicObject material = material("QO-MG");
		scheme(org, material, "A", supplier("QO-G1"), "50", supplier("QO-G2"), "50");
		FormView push = push("A", null, org, requisition(org, material, "2"));
		IDataModel lines = push.getModel();
		EntryGrid grid = push.getControl("resultentryentity");

		push.invokeOperation("generateorder");
		grid.selectRows(0, 1);
		lines.setValue("quotaqty", BigDecimal.ZERO, 1);
		push.invokeOperation("generateorder");
		grid.selectRows(1);
		push.invokeOperation("generateorder");
		lines.setValue("botprule", null);
		push.invokeOperation("generateorder");
		lines.setValue("biztime", null);
		push.invokeOperation("generateorder");

		assertEquals(List.of("请选择行", "数字行[2]，请填写“配额数量”。", "数字行[2]，请填写“配额数量”。", "请选择匹配规则。",
				"请选择订单日期。"), push.getNotifications());
		assertTrue(!push.isClosed());
	}

	/**
	 * When one of two suppliers lacks the purchase function, generation yields one notification
	 * and the push form stays open.
	 */
	@Test
	void anOrderRefusedForOneSupplierKeepsTheFormOpenWithTheReason() {
		DynamicObject org = org("QO-ORG-FAIL");
		DynamicObject material = material("QO-MFAIL");
		DynamicObject notPurchasing = saved("bd_supplier", "number", "QO-F2", "bizfunction", ",2,3,4,",
				"purchasehold", false);
		scheme(org, material, "A", supplier("QO-F1"), "50", notPurchasing, "50");
		FormView push = push("A", null, org, requisition(org, material, "2"));
		((EntryGrid) push.getControl("resultentryentity")).selectRows(0, 1);

		push.invokeOperation("generateorder");

		assertTrue(!push.isClosed());
		assertEquals(List.of("所选数据订货供应商没有“采购”职能，不允许导入。"), push.getNotifications());
	}

	/**
	 * The rule lookup offers the push form's starting rule, but not a disabled rule or an enabled
	 * rule that targets a different bill.
	 */
	@Test
	void theRuleLookupOffersEnabledRulesFromRequisitionsToOrders() {
		DynamicObject org = org("QO-ORG-RULE");
		DynamicObject disabled = saved("botp_crlist", "id", String.valueOf(DataStore.newId()), "sourceentitynumber",
				"pm_purapplybill", "targetentitynumber", "pm_purorderbill", "enabled", "0");
		DynamicObject other = saved("botp_crlist", "id", String.valueOf(DataStore.newId()), "sourceentitynumber",
				"pm_purapplybill", "targetentitynumber", "pm_purreceivebill", "enabled", "1");
		FormView push = push("A", null, org);

		ListShowParameter lookup = push.beforeF7Select("botprule", -1);
		List<Object> offered = HostFixture.offered("botp_crlist", lookup);

		assertTrue(offered.contains(((DynamicObject) push.getModel().getValue("botprule")).getPkValue()));
		assertTrue(!offered.contains(disabled.getPkValue()) && !offered.contains(other.getPkValue()));
	}

	/**
	 * Scheme type C with a cycle from 2024-01-01 counts an earlier order of 60 pieces to the first
	 * supplier. The numbers fit an even share of 120 + 60 = 180: the first supplier gets 90 − 60 =
	 * 30 pieces (2.5 boxes), and the second gets 90.
	 */
	@Test
	void aDynamicRatioMakesUpForWhatTheSuppliersWereOrderedInTheCycle() {
		DynamicObject org = org("QO-ORG-DYN");
		DynamicObject material = material("QO-MD");
		DynamicObject first = supplier("QO-D1");
		DynamicObject scheme = scheme(org, material, "C", first, "50", supplier("QO-D2"), "50");
		scheme.set("calculatecycle", "F");
		scheme.set("startotherday", date("2024-01-01"));
		save(scheme);
		DynamicObject ordered = object("pm_purorderbill", "billno", "PO-QO-DYN", "org", org, "supplier", first,
				"biztime", new Date());
		row(ordered, "billentry", "material", material, "baseqty", n("60"));
		save(ordered);

		IDataModel lines = push("A", null, org, requisition(org, material, "10")).getModel();

		assertEquals(0, n("30").compareTo(decimal(lines, "baseqty", 0)));
		assertEquals(0, n("2.5").compareTo(decimal(lines, "quotaqty", 0)));
		assertEquals(0, n("90").compareTo(decimal(lines, "baseqty", 1)));
	}

	/**
	 * The supplier's source list sets its limits in pieces, and the line shows them in boxes: 240
	 * / 12 = 20, 24 / 12 = 2, and 30 / 12 = 2.5. The package batch count is checked as a Long.
	 */
	@Test
	void theSuppliersSourceListGivesTheLinesOrderQuantitiesAndPacking() {
		DynamicObject org = org("QO-ORG-SRC");
		DynamicObject material = material("QO-MS");
		DynamicObject supplier = supplier("QO-SRC");
		scheme(org, material, "A", supplier, "100");
		DynamicObject sourceList = object("pm_sourcelist", "org", org, "supplier", supplier, "enable", "1");
		row(sourceList, "entryentity", "materialmasterid", material.getDynamicObject("masterid"), "effectdate",
				date("2024-01-01"), "expirydate", date("2099-12-31"), "maxbillbaseqty", n("240"), "minbillbaseqty",
				n("24"), "packingbaseqty", n("30"));
		save(sourceList);

		IDataModel lines = push("A", null, org, requisition(org, material, "10")).getModel();

		assertEquals(0, n("20").compareTo(decimal(lines, "maxbillqty", 0)));
		assertEquals(0, n("2").compareTo(decimal(lines, "minbillqty", 0)));
		assertEquals(0, n("2.5").compareTo(decimal(lines, "packingqty", 0)));
		assertEquals(2L, lines.getValue("packagebatchqty", 0));
	}
}
