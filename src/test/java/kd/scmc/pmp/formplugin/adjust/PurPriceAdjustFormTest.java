/*
 * Drives the price adjustment form, its list and the base batch adjustment form through
 * HostFixture views, over base data saved once in boot. The material is a purchase info record
 * whose master has base unit kilo and tax rate vat at 9%, and whose purchase unit is box. On the
 * adjustment form, batchadjust shows a pm_batchadjustment dialog; batchAdjust closes it with a
 * scope, ALL or SELECT, and a PriceBatchAdjustInfo that the form applies to its rows. The batch
 * adjustment form finds rows of audited price lists for its organisation and material, asks for
 * confirmation and, on Yes, saves one adjustment per price list and logs the operation.
 */
package kd.scmc.pmp.formplugin.adjust;

import static kd.scmc.pm.HostFixture.date;
import static kd.scmc.pm.HostFixture.n;
import static kd.scmc.pm.HostFixture.object;
import static kd.scmc.pm.HostFixture.open;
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

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.adjust.PriceBatchAdjustInfo;
import kd.scmc.pm.HostFixture;

/**
 * Price adjustments: the adjustment form and its batch adjustment of prices, its list, and the batch adjustment that
 * makes adjustments of the price lists it picks.
 */
class PurPriceAdjustFormTest {

	/**
	 * Set once in boot and shared by every test; numbers end in -ADJ so they differ from other
	 * classes' base data.
	 */
	private static DynamicObject kilo;
	private static DynamicObject box;
	private static DynamicObject vat;
	private static DynamicObject material;

	@BeforeAll
	static void boot() {
		HostFixture.boot();
		kilo = saved("bd_measureunits", "number", "KG-ADJ");
		box = saved("bd_measureunits", "number", "BOX-ADJ");
		vat = saved("bd_taxrate", "number", "VAT-ADJ", "taxrate", n("9"), "activedate", date("2020-01-01"), "enable",
				"1");
		// The tax rate is made its own master; its id exists only after the first save, so it is
		// saved a second time.
		vat.set("masterid", vat.getPkValue());
		save(vat);
		DynamicObject master = saved("bd_material", "number", "M-ADJ", "baseunit", kilo, "taxrate", vat);
		// material is the purchase info, not bd_material: rows take unit box from it, and base
		// unit kilo and tax rate vat from its master.
		material = saved("bd_materialpurchaseinfo", "masterid", master, "purchaseunit", box);
	}

	private static void assertAmount(String expected, Object actual) {
		// compareTo so 110 and 110.00 count as equal; the message is built only when the check
		// fails.
		assertEquals(0, n(expected).compareTo((BigDecimal) actual), () -> expected + " <> " + actual);
	}

	/** Closes the batch adjustment dialog the view showed, with what it returns. */
	private static void batchAdjust(FormView view, String scope, PriceBatchAdjustInfo adjustInfo) {
		// The dialog is the last form the view showed, so after a second click the second dialog
		// is found.
		FormView dialog = view.openShownForm(view.getShownForms().size() - 1);
		Map<String, Object> returned = new HashMap<>();
		returned.put("radiogroup", scope);
		returned.put("batchadjustinfo", adjustInfo);
		// The data is handed back before the dialog closes; a dialog closed without data changes
		// no price, as the second test shows.
		dialog.returnDataToParent(returned);
		dialog.close();
	}

	@Test
	void anAdjustmentRowTakesTheMaterialsDataAndTheBatchAdjustmentChangesItsPrices() {
		DynamicObject priceList = saved("pm_purpricelist", "number", "PL-ADJ");
		FormView view = open("pm_purpriceadjust");
		IDataModel model = view.getModel();
		model.setValue("purpricelist", priceList);
		model.createNewEntryRow("priceentryentity");
		// Setting the material fills row 0's unit, base unit, tax rate and tax of 9 from it.
		model.setValue("material", material.getPkValue(), 0);
		model.setValue("adjpriceandtax", n("100"), 0);
		model.createNewEntryRow("priceentryentity");
		// Row 1 has no material, yet still takes the header's price list as srcpricelist.
		model.setValue("adjpriceandtax", n("50"), 1);

		assertEquals("B", model.getValue("adjustflag", 0));
		assertEquals(priceList.getPkValue(), ((DynamicObject) model.getValue("srcpricelist", 1)).getPkValue());
		assertEquals(box.getPkValue(), ((DynamicObject) model.getValue("unit", 0)).getPkValue());
		assertEquals(kilo.getPkValue(), ((DynamicObject) model.getValue("baseunit", 0)).getPkValue());
		assertEquals(vat.getPkValue(), ((DynamicObject) model.getValue("adjtaxrateid", 0)).getPkValue());
		assertAmount("9", model.getValue("taxrate", 0));

		view.clickItem("priceentrytoolbar", "batchadjust", null);
		// ALL by rate 10 makes row 0 100 × 1.1 = 110 and row 1 50 × 1.1 = 55; the SELECT pass
		// below then takes 5 off row 1 only, 55 − 5 = 50.
		batchAdjust(view, "ALL", new PriceBatchAdjustInfo("adjpriceandtax", PriceBatchAdjustInfo.BY_RATE, n("10")));
		view.clickRow("priceentryentity", 1);
		view.clickItem("priceentrytoolbar", "batchadjust", null);
		batchAdjust(view, "SELECT", new PriceBatchAdjustInfo("adjpriceandtax", PriceBatchAdjustInfo.BY_AMOUNT,
				n("-5")));

		assertEquals("pm_batchadjustment", view.getShownForms().get(0).getFormId());
		// The dialog's custom params carry the row prices from before the adjustment, so row 0
		// shows 100.
		assertEquals(n("100"), ((Map<?, ?>) view.getShownForms().get(0).getCustomParams().get(0)).get("adjpriceandtax"));
		assertAmount("110", model.getValue("adjpriceandtax", 0));
		assertAmount("50", model.getValue("adjpriceandtax", 1));
	}

	@Test
	void aBatchAdjustmentNeedsRowsAndAClosedDialogWithoutDataChangesNothing() {
		// The first click, with no rows, only notifies and shows no dialog, so the dialog at index
		// 0 is the second click's; closing it without data leaves 7.
		FormView view = open("pm_purpriceadjust");
		view.clickItem("priceentrytoolbar", "batchadjust", null);
		view.getModel().createNewEntryRow("priceentryentity");
		view.getModel().setValue("adjprice", n("7"), 0);
		view.clickItem("priceentrytoolbar", "batchadjust", null);
		view.openShownForm(0).close();

		assertEquals(List.of("调整明细为空，请检查。"), view.getNotifications());
		assertAmount("7", view.getModel().getValue("adjprice", 0));
	}

	@Test
	void theAdjustmentListFiltersByTheOrganisationItIsOpenedForAndLinksToThePriceList() {
		DynamicObject priceList = saved("pm_purpricelist", "number", "PL-ADJ-LINK");
		DynamicObject adjustment = saved("pm_purpriceadjust", "billno", "ADJ-LINK", "purpricelist", priceList);
		Map<String, Object> params = new HashMap<>();
		// The org parameter becomes the default value of the list's first filter column.
		params.put("org", "ORG-ADJ");
		ListView view = HostFixture.openList("pm_purpriceadjust", params);

		// The click on the price list name is cancelled for the list itself and opens that price
		// list in view mode instead.
		assertTrue(view.clickHyperLink("purpricelist.name", adjustment.getPkValue(), null).isCancel());

		assertEquals(List.of("ORG-ADJ"), view.getFilterColumns().get(0).getDefaultValues());
		BillShowParameter shown = (BillShowParameter) view.getShownForms().get(0);
		assertEquals("pm_purpricelist", shown.getFormId());
		assertEquals(priceList.getPkValue(), shown.getPkId());
		assertEquals(OperationStatus.VIEW, shown.getStatus());
	}

	@Test
	void theBatchAdjustmentMakesAnAdjustmentOfEachAuditedPriceListItPicksAndLogsIt() {
		DynamicObject org = saved("bos_org", "number", "ORG-BATCH");
		saved("perm_userorg", "user", RequestContext.get().getCurrUserId(), "org", org, "viewtype", "02");
		// A second material on the same price list; filtering by material leaves its row out, so
		// one row is found.
		DynamicObject other = saved("bd_materialpurchaseinfo", "masterid", saved("bd_material", "number", "M-OTHER"));
		// Audited and enabled with tax included; price 10 at 9% gives the priceandtax 10.9 carried
		// into the adjustment.
		DynamicObject priceList = object("pm_purpricelist", "number", "PL-BATCH", "org", org, "status", "C", "enable",
				"1", "istax", true);
		row(priceList, "priceentryentity", "material", material, "unit", box, "taxrateid", vat, "taxrate", n("9"),
				"price", n("10"), "priceandtax", n("10.9"));
		row(priceList, "priceentryentity", "material", other, "priceandtax", n("3"));
		save(priceList);
		FormView view = HostFixture.openIn(org, "pm_basebatchadjustment");
		view.getModel().setValue("material", material);
		assertEquals(org.getPkValue(), ((DynamicObject) view.getModel().getValue("org")).getPkValue());

		// execute only asks; nothing is saved until the confirmation is answered.
		assertTrue(view.invokeOperation("execute").isSuccess());
		assertEquals("已找到1行数据，点击“确定”将批量生成基价调整单。", view.getConfirm().message);
		// The host answers the confirmation's OK button as Yes.
		view.answerConfirm(MessageBoxResult.Yes);

		DynamicObject[] made = BusinessDataServiceHelper.load("pm_purpriceadjust", "*",
				new QFilter("purpricelist", "=", priceList.getPkValue()).toArray());
		assertEquals(1, made.length);
		assertEquals("B", made[0].getString("changemode"));
		assertEquals(org.getPkValue(), made[0].getDynamicObject("org").getPkValue());
		DynamicObject adjustRow = made[0].getDynamicObjectCollection("priceentryentity").get(0);
		assertEquals(1, made[0].getDynamicObjectCollection("priceentryentity").size());
		assertEquals(vat.getPkValue(), adjustRow.getDynamicObject("adjtaxrateid").getPkValue());
		assertAmount("10.9", adjustRow.get("adjpriceandtax"));
		assertEquals(List.of("共1条数据，成功1条，失败0条。"), view.getNotifications());
		// The operation log is found by the batch form's organisation.
		DynamicObject[] logs = BusinessDataServiceHelper.load("bos_log_operation", "*",
				new QFilter("org", "=", org.getPkValue()).toArray());
		assertEquals("执行", logs[0].getString("opname"));
		assertEquals("执行成功", logs[0].getString("opdescription"));
	}

	@Test
	void theBatchAdjustmentAsksBeforeAnOrganisationChangeClearsItsFilterAndNeedsAnOrganisation() {
		DynamicObject currency = saved("bd_currency", "number", "USD-BATCH");
		DynamicObject first = saved("bos_org", "number", "ORG-BATCH-1");
		DynamicObject second = saved("bos_org", "number", "ORG-BATCH-2", "basecurrency", currency);
		saved("perm_userorg", "user", RequestContext.get().getCurrUserId(), "org", first, "viewtype", "02");
		FormView view = HostFixture.openIn(first, "pm_basebatchadjustment");
		IDataModel model = view.getModel();
		model.setValue("material", material);
		// Each change of organisation asks first: No keeps the first organisation, Yes takes the
		// second, clears the material and takes its base currency.
		model.setValue("org", second.getPkValue());
		view.answerConfirm(MessageBoxResult.No);
		Object keptOnNo = ((DynamicObject) model.getValue("org")).getPkValue();
		model.setValue("org", second.getPkValue());
		view.answerConfirm(MessageBoxResult.Yes);

		assertEquals(first.getPkValue(), keptOnNo);
		assertNull(model.getValue("material"));
		assertEquals(currency.getPkValue(), ((DynamicObject) model.getValue("currency")).getPkValue());

		// With the material cleared, execute finds no rows and says so in its confirmation.
		view.invokeOperation("execute");
		assertEquals("未找到需要进行批量调整的数据。", view.getConfirm().message);
		// Without an organisation the material lookup is refused with null and a notification.
		model.setValue("org", null);
		assertNull(view.beforeF7Select("material", -1));
		assertEquals(List.of("请选择采购组织。"), view.getNotifications());
	}
}
