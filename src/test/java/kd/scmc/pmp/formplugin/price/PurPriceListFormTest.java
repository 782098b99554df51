/*
 * Drives the purchase price list form, its list, its import and the price list group form through
 * HostFixture views, over base data saved once in boot. ORG-PRICE has base currency CNY-PL; the
 * material's master has base unit kilo, tax rate vat at 13% and box as a further unit, and its
 * purchase info buys in box; an expired 3% rate sits beside them. Helpers make either a form with
 * one material row or a list of two rows entered, submitted and audited in the form, which the
 * adjust tests then adjust. With tax included, a priceandtax of 11.3 at 13% works out to a price
 * of 10; without tax, a price of 20 gives 22.6.
 */
package kd.scmc.pmp.formplugin.price;

import static kd.scmc.pm.HostFixture.date;
import static kd.scmc.pm.HostFixture.n;
import static kd.scmc.pm.HostFixture.object;
import static kd.scmc.pm.HostFixture.open;
import static kd.scmc.pm.HostFixture.openIn;
import static kd.scmc.pm.HostFixture.row;
import static kd.scmc.pm.HostFixture.save;
import static kd.scmc.pm.HostFixture.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.AmountEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.pm.HostFixture;

/**
 * The purchase price list: its form works out prices and stair prices as they are entered, its lookups, its adjust
 * operation, its list's link to the adjustment, its import, and the price list groups.
 */
class PurPriceListFormTest {

	/**
	 * Set once in boot and shared by every test; numbers end in -PL so they differ from other
	 * classes' base data.
	 */
	private static DynamicObject org;
	private static DynamicObject currency;
	private static DynamicObject kilo;
	private static DynamicObject box;
	private static DynamicObject vat;
	/**
	 * This rate expires at the start of 2021, so the tax rate lookup is expected to leave it out.
	 */
	private static DynamicObject expired;
	private static DynamicObject material;

	@BeforeAll
	static void boot() {
		HostFixture.boot();
		currency = saved("bd_currency", "number", "CNY-PL");
		org = saved("bos_org", "number", "ORG-PRICE", "basecurrency", currency);
		kilo = saved("bd_measureunits", "number", "KG-PL");
		box = saved("bd_measureunits", "number", "BOX-PL");
		vat = masterOfItself(saved("bd_taxrate", "number", "VAT-PL", "taxrate", n("13"), "activedate",
				date("2020-01-01"), "enable", "1"));
		expired = saved("bd_taxrate", "number", "OLD-PL", "taxrate", n("3"), "activedate", date("2020-01-01"),
				"expdate", date("2021-01-01"), "enable", "1");
		DynamicObject master = saved("bd_material", "number", "M-PL", "baseunit", kilo, "taxrate", vat);
		// Registers box as a further unit of the master, so the unit lookup offers kilo and box.
		saved("bd_multimeasureunit", "materialid", master, "measureunitid", box);
		material = saved("bd_materialpurchaseinfo", "masterid", master, "purchaseunit", box);
	}

	/** Base data keep their master's id; a record of its own is its master. */
	private static DynamicObject masterOfItself(DynamicObject record) {
		// The id exists only after the first save, so the record is saved again with masterid set.
		record.set("masterid", record.getPkValue());
		return save(record);
	}

	private static FormView priceListWithMaterial() {
		FormView view = open("pm_purpricelist");
		view.getModel().createNewEntryRow("priceentryentity");
		view.getModel().setValue("material", material.getPkValue(), 0);
		return view;
	}

	/** A price list of two rows entered in its form, then submitted and audited there. */
	private static FormView auditedPriceList() {
		// Opened in the organisation so the header takes it and its base currency.
		FormView view = openIn(org, "pm_purpricelist");
		IDataModel model = view.getModel();
		model.setValue("istax", true);
		for (int row = 0; row < 2; row++) {
			model.createNewEntryRow("priceentryentity");
			model.setValue("material", material.getPkValue(), row);
			// Row 0 11.3 and row 1 22.6, both tax included at 13%, so their prices work out as 10
			// and 20.
			model.setValue("priceandtax", n(row == 0 ? "11.3" : "22.6"), row);
		}
		// Submit comes before audit; the adjust tests need the audited state.
		view.invokeOperation("submit");
		view.invokeOperation("audit");
		return view;
	}

	private static DynamicObject id(Object value) {
		return (DynamicObject) value;
	}

	private static void assertAmount(String expected, Object actual) {
		assertEquals(0, n(expected).compareTo((BigDecimal) actual), () -> expected + " <> " + actual);
	}

	/**
	 * An import reference: importprop names the key to match on, and the value sits under that
	 * same key.
	 */
	private static Map<String, Object> reference(String property, Object value) {
		Map<String, Object> reference = new HashMap<>();
		reference.put("importprop", property);
		reference.put(property, value);
		return reference;
	}

	@Test
	void aPriceListEnteredByHandTakesTheMaterialsUnitsAndTaxAndWorksOutItsPrices() {
		FormView view = openIn(org, "pm_purpricelist");
		IDataModel model = view.getModel();
		model.setValue("istax", true);
		model.createNewEntryRow("priceentryentity");
		model.setValue("material", material.getPkValue(), 0);
		// 11.3 / 1.13 = 10 is written to price.
		model.setValue("priceandtax", n("11.3"), 0);

		assertEquals(currency.getPkValue(), id(model.getValue("currency")).getPkValue());
		assertEquals(box.getPkValue(), id(model.getValue("unit", 0)).getPkValue());
		assertEquals(kilo.getPkValue(), id(model.getValue("baseunit", 0)).getPkValue());
		assertEquals(vat.getPkValue(), id(model.getValue("taxrateid", 0)).getPkValue());
		assertAmount("13", model.getValue("taxrate", 0));
		assertAmount("10", model.getValue("price", 0));
		// With tax included priceandtax is required and price is not; turning tax off makes price
		// required.
		assertTrue(view.<AmountEdit>getControl("priceandtax").isMustInput());
		assertFalse(view.<AmountEdit>getControl("price").isMustInput());

		model.setValue("istax", false);
		// 20 × 1.13 = 22.6 is written to priceandtax.
		model.setValue("price", n("20"), 0);

		assertAmount("22.6", model.getValue("priceandtax", 0));
		assertTrue(view.<AmountEdit>getControl("price").isMustInput());
	}

	@Test
	void lookupsOfferTheTaxRatesInForceAndTheMaterialsUnitsAndNeedAnOrganisation() {
		FormView view = open("pm_purpricelist");
		view.getModel().createNewEntryRow("priceentryentity");

		// Filters are taken step by step: tax rates in force, unit without a material, units of
		// the material, and unit without an organisation.
		QFilter taxRates = view.beforeF7Select("taxrateid", 0).getListFilterParameter().getFilter();
		ListShowParameter noMaterial = view.beforeF7Select("unit", 0);
		view.getModel().setValue("material", material.getPkValue(), 0);
		QFilter units = view.beforeF7Select("unit", 0).getListFilterParameter().getFilter();
		view.getModel().setValue("org", null);
		ListShowParameter noOrg = view.beforeF7Select("unit", 0);

		List<Object> offered = List.of(BusinessDataServiceHelper.loadFromCache("bd_taxrate", "id", taxRates.toArray())
				.keySet().toArray());
		assertTrue(offered.contains(vat.getPkValue()));
		assertFalse(offered.contains(expired.getPkValue()));
		assertNull(noMaterial);
		// The base unit kilo comes first, then box from the multi-measure unit.
		assertEquals(List.of(kilo.getPkValue(), box.getPkValue()), units.getValue());
		assertNull(noOrg);
		// Each refused lookup leaves one notification, in the order of the calls.
		assertEquals(List.of("请选择物料信息。", "请选择采购组织。"), view.getNotifications());
	}

	@Test
	void stairPricesAreKeptUnderARowCheckedAndClearedOnlyWhenConfirmed() {
		FormView view = priceListWithMaterial();
		IDataModel model = view.getModel();
		// Floor 5: a stair price below it fails the stair check.
		model.setValue("pricefloor", n("5"), 0);
		// Checking isstairprice adds one stair row in the row's unit, box.
		model.setValue("isstairprice", true, 0);
		DynamicObjectCollection stairs = (DynamicObjectCollection) model.getValue("purstairprice");

		assertEquals(1, stairs.size());
		assertEquals(box.getPkValue(), stairs.get(0).getDynamicObject("unitid").getPkValue());
		assertTrue(view.isEnabled("staircheck"));
		// The check with one stair row fails, since at least two rows are needed.
		assertFalse(view.clickItem("stairtoolbarap", "staircheck", null));

		// Stairs up to 10 at 9 and up to 20 at 4; 4 is below the floor 5, so the first full check
		// fails and 8 then passes.
		model.setValue("stairqtyend", n("10"), 0);
		model.setValue("stairprice", n("9"), 0);
		model.createNewEntryRow("purstairprice");
		model.setValue("stairqtyend", n("20"), 1);
		model.setValue("stairprice", n("4"), 1);
		view.clickItem("stairtoolbarap", "staircheck", null);
		model.setValue("stairprice", n("8"), 1);
		view.clickItem("stairtoolbarap", "staircheck", null);

		// Row 1's start is taken from row 0's end, 10.
		assertAmount("10", stairs.get(1).get("stairqtystart"));
		assertEquals(List.of("阶梯价格分录需要至少有2行数据。", "阶梯价格应大于等于最低限价。", "未发现错误。"), view.getNotifications());

		// Unchecking asks first; No keeps the flag and the stairs, Yes clears both.
		model.setValue("isstairprice", false, 0);
		view.answerConfirm(MessageBoxResult.No);
		boolean keptOnNo = (Boolean) model.getValue("isstairprice", 0);
		model.setValue("isstairprice", false, 0);
		view.answerConfirm(MessageBoxResult.Yes);

		assertTrue(keptOnNo);
		assertTrue(model.getEntryEntity("purstairprice").isEmpty());
	}

	@Test
	void aStairPriceListTypeTurnsStairsOnAndTheyStayOnWhileARowKeepsStairPrices() {
		FormView view = priceListWithMaterial();
		IDataModel model = view.getModel();
		// A price list type with isstair turns isstair on in the header.
		model.setValue("pricelisttypeid", saved("pm_pricelisttype", "number", "STAIR", "isstair", true));
		model.setValue("isstairprice", true, 0);
		view.clickRow("priceentryentity", 0);

		// Refused while a row keeps stair prices: the value stays true and a notification explains
		// why.
		model.setValue("isstair", false);

		assertTrue((Boolean) model.getValue("isstair"));
		assertTrue(view.isEnabled("stairaddrow"));
		assertEquals(List.of("所有行均不维护阶梯价格时，允许修改为“否”。"), view.getNotifications());
	}

	@Test
	void theAdjustOperationTakesTheChosenRowsOfAnAuditedListAndOpensItsAdjustment() {
		// Status A, not audited, with adjustment 808 on its row for the link below.
		DynamicObject draft = object("pm_purpricelist", "number", "PL-DRAFT", "org", org, "status", "A", "enable", "1");
		row(draft, "priceentryentity", "material", material, "adjustbillid", 808L, "adjustbillno", "ADJ-808");
		FormView view = open("pm_purpricelist", save(draft).getPkValue());
		// This first adjust has no row chosen and is refused for that; the second, after row 0 is
		// clicked, carries selectRows "0" in its option and is refused for the list's status.
		view.invokeOperation("adjust");
		view.clickRow("priceentryentity", 0);
		OperateOption refused = OperateOption.create();
		OperationResult draftResult = view.invokeOperation("adjust", refused);
		// The row's adjustment number opens adjustment 808 in view mode.
		view.clickEntryHyperLink("priceentryentity", "adjustbillno", 0);

		assertFalse(draftResult.isSuccess());
		assertEquals("0", refused.getVariableValue("selectRows"));
		assertEquals(List.of("PL-DRAFT: 请先勾选要调价的价格明细。", "只有数据状态为“已审核”且使用状态“可用”的价目表允许进行调价。"),
				view.getNotifications());
		BillShowParameter linked = (BillShowParameter) view.getShownForms().get(0);
		assertEquals(808L, linked.getPkId());
		assertEquals(OperationStatus.VIEW, linked.getStatus());

		FormView audited = auditedPriceList();
		// Both rows chosen: the adjustment gets two rows, row 0 keeping 11.3 with tax and row 1
		// keeping price 20 and unit box.
		audited.<EntryGrid>getControl("priceentryentity").selectRows(0, 1);

		assertTrue(audited.invokeOperation("adjust").isSuccess());
		FormView adjustment = audited.openShownForm(0);
		DynamicObjectCollection adjustRows = adjustment.getModel().getEntryEntity("priceentryentity");
		assertEquals("pm_purpriceadjust", adjustment.getFormId());
		assertEquals(audited.getModel().getDataEntity().getPkValue(),
				id(adjustment.getModel().getValue("purpricelist")).getPkValue());
		assertEquals(2, adjustRows.size());
		assertAmount("11.3", adjustRows.get(0).get("adjpriceandtax"));
		assertAmount("20", adjustRows.get(1).get("adjprice"));
		assertEquals(box.getPkValue(), adjustRows.get(1).getDynamicObject("unit").getPkValue());
	}

	@Test
	void aPriceListEnteredSubmittedAndAuditedInItsFormIsUsable() {
		DynamicObject stored = BusinessDataServiceHelper.loadSingle(
				auditedPriceList().getModel().getDataEntity().getPkValue(), "pm_purpricelist");

		assertEquals("C", stored.getString("status"));
		assertEquals("1", stored.getString("enable"));
	}

	@Test
	void anAuditedAdjustmentPutsItsPricesAndNumberOnThePriceListsRowsAndAddsItsRowsAddedByHand() {
		FormView priceList = auditedPriceList();
		priceList.<EntryGrid>getControl("priceentryentity").selectRows(0, 1);
		priceList.invokeOperation("adjust");
		FormView adjustment = priceList.openShownForm(0);
		IDataModel model = adjustment.getModel();
		model.setValue("adjpriceandtax", n("12.43"), 0);
		// A priceandtax of 0 counts as unfilled, so the first submit is refused with a
		// notification for row 2.
		model.setValue("adjpriceandtax", n("0"), 1);
		for (String price : List.of("66", "0.56")) {
			int row = model.createNewEntryRow("priceentryentity");
			model.setValue("material", material.getPkValue(), row);
			model.setValue("adjpriceandtax", n(price), row);
		}
		boolean refused = !adjustment.invokeOperation("submit").isSuccess();
		model.setValue("adjpriceandtax", n("20.34"), 1);
		adjustment.invokeOperation("submit");
		adjustment.invokeOperation("audit");

		assertTrue(refused);
		assertEquals(List.of("请填写“调整明细单据体”第2行“含税单价”。"), adjustment.getNotifications());
		DynamicObjectCollection rows = BusinessDataServiceHelper.loadSingle(
				priceList.getModel().getDataEntity().getPkValue(), "pm_purpricelist")
				.getDynamicObjectCollection("priceentryentity");
		// Two adjusted rows plus the two added by hand, appended in order.
		assertEquals(4, rows.size());
		assertAmount("12.43", rows.get(0).get("priceandtax"));
		assertAmount("20.34", rows.get(1).get("priceandtax"));
		assertAmount("66", rows.get(2).get("priceandtax"));
		assertAmount("0.56", rows.get(3).get("priceandtax"));
		String number = model.getDataEntity().getString("billno");
		assertFalse(number.isEmpty());
		// Each adjusted row gets the adjustment's number and id.
		assertEquals(number, rows.get(1).getString("adjustbillno"));
		assertEquals(model.getDataEntity().getPkValue(), rows.get(0).get("adjustbillid"));
	}

	@Test
	void theListLinksAPriceRowToItsAdjustment() {
		DynamicObject list = object("pm_purpricelist", "number", "PL-LINK", "org", org);
		// row returns the new row, so its pk serves as the entry id in the click below.
		DynamicObject line = row(list, "priceentryentity", "adjustbillid", 555L, "adjustbillno", "ADJ-555");
		save(list);
		ListView view = HostFixture.openList("pm_purpricelist", new HashMap<>());

		assertTrue(view.clickHyperLink("adjustbillno", list.getPkValue(), line.getPkValue()).isCancel());
		// An entry id of -1 matches no row; the click is cancelled too but opens nothing, so only
		// one form is shown.
		assertTrue(view.clickHyperLink("adjustbillno", list.getPkValue(), -1L).isCancel());

		assertEquals(1, view.getShownForms().size());
		BillShowParameter shown = (BillShowParameter) view.getShownForms().get(0);
		assertEquals("pm_purpriceadjust", shown.getFormId());
		assertEquals(555L, shown.getPkId());
		assertEquals(OperationStatus.VIEW, shown.getStatus());
	}

	@Test
	void aPriceListIsImportedOnlyIntoAPermittedOrganisationAndGetsItsBaseInformation() {
		// Permission is granted for ORG-PRICE only; ORG-PRICE-NO exists without any.
		saved("perm_userorg", "user", RequestContext.get().getCurrUserId(), "org", org, "viewtype", "02");
		saved("bos_org", "number", "ORG-PRICE-NO");
		Map<String, Object> line = new HashMap<>();
		line.put("material", reference("id", material.getPkValue()));
		line.put("unit", reference("number", "BOX-PL"));
		line.put("taxrateid", reference("number", "VAT-PL"));
		line.put("priceandtax", n("11.3"));
		Map<String, Object> permitted = new HashMap<>();
		permitted.put("number", "PL-IMP");
		permitted.put("org", reference("number", "ORG-PRICE"));
		permitted.put("istax", true);
		permitted.put("priceentryentity", List.of(line));
		// Same data as the permitted list, with the other organisation.
		Map<String, Object> refused = new HashMap<>(permitted);
		refused.put("org", reference("number", "ORG-PRICE-NO"));
		FormView view = open("pm_purpricelist");

		List<OperationResult> results = view.importData(List.of(permitted, refused));

		assertTrue(results.get(0).isSuccess(), () -> results.get(0).getAllErrorOrValidateInfo().toString());
		// The refused list has no result, only a notification.
		assertNull(results.get(1));
		assertEquals(List.of("采购组织“ORG-PRICE-NO”不在用户权限范围内。"), view.getNotifications());
		DynamicObject imported = BusinessDataServiceHelper.loadSingle(results.get(0).getSuccessPkIds().get(0),
				"pm_purpricelist");
		DynamicObject importedLine = imported.getDynamicObjectCollection("priceentryentity").get(0);
		assertEquals("1", imported.getString("billcretype"));
		// The imported list takes its currency from the organisation, its base unit from the
		// material, and price 11.3 / 1.13 = 10.
		assertEquals(currency.getPkValue(), imported.getDynamicObject("currency").getPkValue());
		assertEquals(kilo.getPkValue(), importedLine.getDynamicObject("baseunit").getPkValue());
		assertAmount("10", importedLine.get("price"));
	}

	@Test
	void aNewPriceListGroupKeepsTheParentChosenBefore() {
		DynamicObject parent = saved("pm_purpricelistgroup", "number", "G-ROOT");
		FormView view = open("pm_purpricelistgroup");
		view.getModel().setValue("number", "G-FIRST");
		view.getModel().setValue("parent", parent.getPkValue());

		// new clears the number but keeps the parent chosen before; with the parent cleared, the
		// next new has none.
		view.invokeOperation("new");

		assertEquals("", view.getModel().getDataEntity().getString("number"));
		assertEquals(parent.getPkValue(), id(view.getModel().getValue("parent")).getPkValue());
		view.getModel().setValue("parent", null);
		view.invokeOperation("new");
		assertNull(view.getModel().getValue("parent"));
	}
}
