/*
 * Drives the purchase order form through the host fixture and checks how its plug-ins compute
 * amounts and respond to operations. boot saves one currency with amtprecision 2 and
 * priceprecision 4. order opens a new order that uses this currency for both settlement and order
 * currency at rate 1, so the rounding in the expected figures follows from it. line sets quantity,
 * tax rate and tax-inclusive price through the model, and the form recomputes the row as each
 * value changes. The other helpers split the first row, sum the rows' amountandtax, and save a
 * material with its unit and a 6 percent tax rate.
 */
package kd.scmc.pm.formplugin.order;

import static kd.scmc.pm.HostFixture.n;
import static kd.scmc.pm.HostFixture.open;
import static kd.scmc.pm.HostFixture.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.pm.HostFixture;

/**
 * The purchase order form: its template plug-ins work out the amounts as lines are entered, the back-calculation,
 * the total discount, the row split and the business status.
 */
class PurOrderFormTest {

	private static DynamicObject currency;

	@BeforeAll
	static void boot() {
		HostFixture.boot();
		currency = saved("bd_currency", "number", "CNY-F", "name", "Yuan", "amtprecision", 2, "priceprecision", 4);
	}

	private static FormView order() {
		FormView view = open("pm_purorderbill");
		IDataModel model = view.getModel();
		model.setValue("settlecurrency", currency);
		model.setValue("currency", currency);
		model.setValue("exchangerate", BigDecimal.ONE);
		return view;
	}

	private static int line(IDataModel model, String qty, String priceAndTax, String taxRate) {
		int row = model.createNewEntryRow("billentry");
		// Quantity and tax rate are set before the price, so both are already on the row when the
		// price arrives.
		model.setValue("qty", n(qty), row);
		model.setValue("taxrate", n(taxRate), row);
		model.setValue("priceandtax", n(priceAndTax), row);
		return row;
	}

	private static void assertAmount(String expected, Object actual) {
		// compareTo ignores scale, so 213 matches 213.00; the message is built only on failure.
		assertEquals(0, n(expected).compareTo((BigDecimal) actual), () -> expected + " <> " + actual);
	}

	@Test
	void enteringLinesWorksOutTheAmountsAndSaveStoresTheOrder() {
		FormView view = order();
		IDataModel model = view.getModel();
		model.setValue("supplier", saved("bd_supplier", "number", "S-F", "bizfunction", ",1,2,3,4,").getPkValue());
		// Worked numbers: 10 × 11.30 = 113.00 at 13% gives an amount of 100.00. 4 × 25 = 100.00 at
		// 6% gives an amount of 94.34 and tax of 5.66. The order totals are 213.00 with tax and
		// 194.34 without.
		line(model, "10", "11.30", "13");
		line(model, "4", "25", "6");

		OperationResult saved = view.invokeOperation("save");

		assertTrue(saved.isSuccess(), () -> saved.getAllErrorOrValidateInfo().toString());
		DynamicObject order = BusinessDataServiceHelper.loadSingle(saved.getSuccessPkIds().get(0), "pm_purorderbill");
		// The saved order is expected to carry the fixture's current organization, although the
		// test never sets one.
		assertEquals(HostFixture.currentOrg().getPkValue(), order.getDynamicObject("org").getPkValue());
		assertAmount("100.00", order.getDynamicObjectCollection("billentry").get(0).get("amount"));
		assertAmount("5.66", order.getDynamicObjectCollection("billentry").get(1).get("taxamount"));
		assertAmount("213.00", order.get("totalallamount"));
		assertAmount("194.34", order.get("totalamount"));
	}

	/** Splits the first row of the order into the given number of new rows. */
	private static void splitFirstRow(FormView view, String count) {
		view.clickRow("billentry", 0);
		OperateOption option = OperateOption.create();
		option.setVariableValue("splitcount", count);
		view.invokeOperation("splitrow", option);
	}

	private static BigDecimal rowsAmountAndTax(IDataModel model) {
		BigDecimal sum = BigDecimal.ZERO;
		for (int i = 0; i < model.getEntryRowCount("billentry"); i++) {
			// Summing row by row lets the split tests check the rows against the header total
			// separately.
			sum = sum.add((BigDecimal) model.getValue("amountandtax", i));
		}
		return sum;
	}

	/** A material bought in the unit, whose master is named Bolt and taxed at 6%. */
	private static Object material(String number, DynamicObject unit) {
		DynamicObject master = saved("bd_material", "number", number, "name", "Bolt", "baseunit", unit, "taxrate",
				saved("bd_taxrate", "number", "VAT6", "taxrate", n("6")));
		// The row's material field takes the purchase info key, which points through masterid to
		// the master that holds the name Bolt and the 6% rate.
		return saved("bd_materialpurchaseinfo", "number", number, "masterid", master, "purchaseunit", unit)
				.getPkValue();
	}

	@Test
	void aMaterialPickedOnARowBringsItsNameUnitAndTheSuppliersElseItsOwnTaxRate() {
		DynamicObject unit = saved("bd_measureunits", "number", "PCS-M", "precision", 0);
		Object material = material("M-TAX", unit);
		FormView view = order();
		IDataModel model = view.getModel();
		// The first row is filled while the supplier has a 13% rate, and the second after
		// switching to a supplier without one, so row 0 takes 13 and row 1 falls back to the
		// material's 6.
		model.setValue("supplier", saved("bd_supplier", "number", "S-TAX", "taxrate",
				saved("bd_taxrate", "number", "VAT13", "taxrate", n("13"))).getPkValue());
		int row = model.createNewEntryRow("billentry");
		model.setValue("material", material, row);
		model.setValue("supplier", saved("bd_supplier", "number", "S-NOTAX").getPkValue());
		int second = model.createNewEntryRow("billentry");
		model.setValue("material", material, second);

		assertEquals("Bolt", model.getValue("materialname", row));
		assertEquals(unit.getPkValue(), ((DynamicObject) model.getValue("unit", row)).getPkValue());
		assertAmount("13", model.getValue("taxrate", row));
		assertAmount("6", model.getValue("taxrate", second));
	}

	@Test
	void aPriceTypedOnARowWithAPickedMaterialGivesItsAmounts() {
		FormView view = order();
		IDataModel model = view.getModel();
		int row = model.createNewEntryRow("billentry");
		model.setValue("material", material("M-PRICE", saved("bd_measureunits", "number", "PCS-P")), row);
		model.setValue("qty", n("2"), row);

		// The material's 6% rate is on the row, so 2 × 10.60 = 21.20 with tax and 21.20 / 1.06 =
		// 20.00 without.
		model.setValue("priceandtax", n("10.60"), row);

		assertAmount("20.00", model.getValue("amount", row));
		assertAmount("21.20", model.getValue("amountandtax", row));
		assertAmount("21.20", model.getValue("totalallamount"));
	}

	@Test
	void withAmountsEnteredThePriceIsWorkedBackFromTheAmount() {
		FormView view = order();
		IDataModel model = view.getModel();
		int row = line(model, "3", "0", "13");
		// With inputamount on, the amount drives the price: 339 / 3 = 113.0000 with tax, 113 /
		// 1.13 = 100.0000 without, and 3 × 100 = 300.00. The checks below expect the amount column
		// enabled and the price column locked.
		model.setValue("inputamount", true);

		model.setValue("amountandtax", n("339"), row);

		assertAmount("113.0000", model.getValue("priceandtax", row));
		assertAmount("100.0000", model.getValue("price", row));
		assertAmount("300.00", model.getValue("amount", row));
		assertAmount("339.00", model.getValue("totalallamount"));
		assertEquals(Boolean.TRUE, view.isEnabled("amountandtax", -1));
		assertEquals(Boolean.FALSE, view.isEnabled("priceandtax", -1));
	}

	@Test
	void aTotalDiscountIsSpreadOverTheLinesByTheirAmounts() {
		FormView view = order();
		IDataModel model = view.getModel();
		line(model, "10", "11.30", "13");
		line(model, "4", "25", "6");

		// The discount dialog opens in the order's currency. The 21.30 entered is spread by each
		// line's tax-inclusive amount: 21.30 × 113/213 = 11.30 and 21.30 × 100/213 = 10.00. That
		// leaves row 0 at 101.70 and the order at 191.70.
		view.invokeOperation("discountamount");
		FormView discount = view.openShownForm(0);
		assertEquals(currency.getPkValue(), ((DynamicObject) discount.getModel().getValue("currency")).getPkValue());
		discount.getModel().setValue("discountamount", n("21.30"));
		discount.invokeOperation("btnok");

		assertTrue(discount.isClosed());
		assertEquals("C", model.getValue("discounttype", 0));
		assertAmount("11.30", model.getValue("discountamount", 0));
		assertAmount("10.00", model.getValue("discountamount", 1));
		assertAmount("101.70", model.getValue("amountandtax", 0));
		assertAmount("191.70", model.getValue("totalallamount"));
	}

	@Test
	void aZeroOrNegativeTotalDiscountIsNotTaken() {
		FormView view = order();
		line(view.getModel(), "1", "10", "0");
		view.invokeOperation("discountamount");
		FormView discount = view.openShownForm(0);

		// OK is pressed first with no amount and then with -1; each is refused with its own
		// notification, and the dialog stays open.
		discount.invokeOperation("btnok");
		discount.getModel().setValue("discountamount", n("-1"));
		discount.invokeOperation("btnok");

		assertEquals(List.of("请录入总折扣额。", "“总折扣额”的值超出限定范围[0,9999999999999]。"), discount.getNotifications());
		assertTrue(!discount.isClosed());
	}

	@Test
	void splittingARowSharesItsQuantityAndAmounts() {
		FormView view = order();
		IDataModel model = view.getModel();
		line(model, "10", "11.30", "13");
		model.setValue("unit", saved("bd_measureunits", "number", "PCS", "precision", 0), 0);
		// The unit's precision of 0 keeps quantities whole. Splitting 10 into two new rows leaves
		// three rows of 3, 3 and 4, and both the rows' sum and the header total stay 113.00.
		splitFirstRow(view, "2");

		assertEquals(3, model.getEntryRowCount("billentry"));
		assertAmount("3", model.getValue("qty", 0));
		assertAmount("3", model.getValue("qty", 1));
		assertAmount("4", model.getValue("qty", 2));
		assertAmount("113.00", model.getValue("totalallamount"));
		assertAmount("113.00", rowsAmountAndTax(model));
	}

	@Test
	void splittingARowWhosePartsRoundUpStillSumsToItsAmount() {
		FormView view = order();
		IDataModel model = view.getModel();
		line(model, "6", "0.015", "0");
		model.setValue("unit", saved("bd_measureunits", "number", "PCS-R", "precision", 0), 0);
		// Six units at 0.015 split into five new rows give six rows of one unit each. One unit
		// alone is 0.015, which rounds up to 0.02 at two decimals, so six such rows would make
		// 0.12. The rows are still expected to total the original 6 × 0.015 = 0.09.
		splitFirstRow(view, "5");

		assertEquals(6, model.getEntryRowCount("billentry"));
		assertAmount("0.09", rowsAmountAndTax(model));
		assertAmount("0.09", model.getValue("totalallamount"));
	}

	@Test
	void aClosedOrderOnlyOffersToReopenIt() {
		DynamicObject closed = HostFixture.save(HostFixture.object("pm_purorderbill", "billno", "PO-CLOSED",
				"closestatus", "B", "cancelstatus", "A", "billstatus", "C"));

		FormView view = open("pm_purorderbill", closed.getPkValue());

		assertEquals(Boolean.FALSE, view.isEnabled("bar_bizclose"));
		assertEquals(Boolean.TRUE, view.isEnabled("bar_bizunclose"));
		// For a closed, audited order only bizunclose is expected enabled, and the test expects
		// null for bar_save.
		assertNull(view.isEnabled("bar_save"));
	}

	@Test
	void aBusinessCloseStoresTheOrderClosedAndItsUndoingOpen() {
		DynamicObject order = HostFixture.save(HostFixture.object("pm_purorderbill", "billno", "PO-BIZCLOSE"));
		FormView view = open("pm_purorderbill", order.getPkValue());

		view.invokeOperation("bizclose");
		String closed = BusinessDataServiceHelper.loadSingle(order.getPkValue(), "pm_purorderbill")
				.getString("closestatus");
		// The reopen button's state is read after the close and before the undo, while the order
		// is still closed.
		boolean reopenOffered = view.isEnabled("bar_bizunclose");
		// Close status B after bizclose and A after bizunclose are both read back from storage,
		// not from the form.
		view.invokeOperation("bizunclose");

		assertEquals("B", closed);
		assertTrue(reopenOffered);
		assertEquals("A", BusinessDataServiceHelper.loadSingle(order.getPkValue(), "pm_purorderbill")
				.getString("closestatus"));
	}

	@Test
	void aContractsPrepaymentRowCannotBeDeleted() {
		FormView view = order();
		IDataModel model = view.getModel();
		int contractRow = model.createNewEntryRow("purbillentry_pay");
		model.setValue("isprepay", true, contractRow);
		model.setValue("pretimepoint", "A", contractRow);
		// Only the first plan row is a prepayment sourced from a purchase contract; the second is
		// left empty.
		model.setValue("paysrcbillentity", "conm_purcontract", contractRow);
		model.createNewEntryRow("purbillentry_pay");

		view.clickRow("purbillentry_pay", contractRow);
		view.invokeOperation("deleteentry_pay");
		view.clickRow("purbillentry_pay", 1);
		// Deleting the contract row is refused with one notification, while the empty row is
		// deleted, leaving one plan row.
		view.invokeOperation("deleteentry_pay");

		assertEquals(List.of("付款计划预付时点为采购合同不能删行。"), view.getNotifications());
		assertEquals(1, model.getEntryRowCount("purbillentry_pay"));
	}

	@Test
	void aDeliveryPlanIsMadeOnlyForCompleteRows() {
		FormView view = order();
		IDataModel model = view.getModel();
		int row = line(model, "10", "11.30", "13");
		model.setValue("unit", saved("bd_measureunits", "number", "KG-D", "precision", 2), row);

		view.clickRow("billentry", row);
		view.clickItem("tbmainentry", "gendeliverplan", null);
		// Without a delivery date the command stops at a confirmation naming the required fields.
		// Once the date is set, it makes a delivery row carrying the row's full quantity of 10 and
		// that date.
		assertEquals("物料、计量单位、数量和交货日期存在空值。", view.getConfirm().message);
		model.setValue("deliverdate", HostFixture.date("2026-08-01"), row);
		view.clickItem("tbmainentry", "gendeliverplan", null);

		DynamicObject plan = model.getDataEntity().getDynamicObjectCollection("billentry").get(row)
				.getDynamicObjectCollection("purbillentry_deliver").get(0);
		assertAmount("10", plan.get("planqty"));
		assertEquals(HostFixture.date("2026-08-01"), plan.get("plandeliverdate"));
	}
}
