/*
 * Drives the purchase acceptance form through the form host and checks what its plugins work out
 * as rows are edited. Each test opens a fresh view through `acceptance` and builds rows with
 * `line`, which sets the price before the quantity. The master data saved once in `boot` is shared
 * by every test. Amounts are compared by value through `assertAmount`. Notifications are checked
 * as the exact list raised, in order.
 */
package kd.scmc.pm.formplugin.accept;

import static kd.scmc.pm.HostFixture.n;
import static kd.scmc.pm.HostFixture.object;
import static kd.scmc.pm.HostFixture.open;
import static kd.scmc.pm.HostFixture.row;
import static kd.scmc.pm.HostFixture.save;
import static kd.scmc.pm.HostFixture.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.scmc.pm.HostFixture;

/**
 * The acceptance bill form: its rows' quantities, discounts and amounts, by price or by total, the checks of the
 * discounts, the expense allocation, and a return's red, positive amounts.
 */
class PurAcceptFormTest {

	/**
	 * Master data saved once in boot and read by every test: a currency, two units, a 13% tax rate
	 * and a material.
	 */
	private static DynamicObject currency;
	private static DynamicObject pieces;
	private static DynamicObject boxes;
	private static DynamicObject vat13;
	private static DynamicObject material;

	@BeforeAll
	static void boot() {
		HostFixture.boot();
		currency = saved("bd_currency", "number", "CNY-ACC", "amtprecision", 2, "priceprecision", 4);
		pieces = saved("bd_measureunits", "number", "PCS-ACC", "precision", 0);
		boxes = saved("bd_measureunits", "number", "BOX-ACC", "precision", 0);
		vat13 = saved("bd_taxrate", "number", "VAT13-ACC", "taxrate", n("13"));
		material = saved("bd_material", "number", "M-ACC", "baseunit", pieces);
		// A box of this material is 6 pieces (numerator 6 over denominator 1), so 10 boxes give a
		// base quantity of 60.
		saved("bd_multimeasureunit", "materialid", material, "measureunitid", boxes, "numerator", n("6"),
				"denominator", n("1"));
	}

	/**
	 * A new acceptance bill in a currency of 2 amount and 4 price decimals, used as both the
	 * settlement and the bill currency.
	 */
	private static FormView acceptance() {
		FormView view = open("pm_puracceptbill");
		view.getModel().setValue("settlecurrency", currency);
		view.getModel().setValue("currency", currency);
		return view;
	}

	/**
	 * Adds a row of the material in boxes, with pieces as base unit and 13% tax, and returns its
	 * index. The price with tax is set before the quantity, so the quantity's change is the last
	 * edit on the row.
	 */
	private static int line(IDataModel model, String qty, String priceAndTax) {
		int row = model.createNewEntryRow("billentry");
		model.setValue("material", material.getPkValue(), row);
		model.setValue("unit", boxes.getPkValue(), row);
		model.setValue("baseunit", pieces.getPkValue(), row);
		model.setValue("taxrateid", vat13.getPkValue(), row);
		model.setValue("priceandtax", n(priceAndTax), row);
		model.setValue("qty", n(qty), row);
		return row;
	}

	private static void assertAmount(String expected, Object actual) {
		// compareTo ignores scale, so "60" matches a stored 60.00. The message is built only when
		// the assertion fails.
		assertEquals(0, n(expected).compareTo((BigDecimal) actual), () -> expected + " <> " + actual);
	}

	@Test
	void enteringALineWorksOutItsBaseQuantityAmountsAndTheTotals() {
		IDataModel model = acceptance().getModel();

		int row = line(model, "10", "11.3");

		// From 10 boxes at 11.3 with tax: base quantity 10 × 6 = 60, price 11.3 / 1.13 = 10,
		// amount 10 × 10 = 100, tax 13, total 113.
		assertAmount("60", model.getValue("baseqty", row));
		assertAmount("13", model.getValue("taxrate", row));
		assertAmount("10", model.getValue("price", row));
		assertAmount("100", model.getValue("amount", row));
		assertAmount("13", model.getValue("totaltaxamount"));
		assertAmount("113", model.getValue("totalallamount"));
	}

	@Test
	void discountsOutOfTheirRangeAreRefusedAndOthersTaken() {
		FormView view = acceptance();
		IDataModel model = view.getModel();
		int row = line(model, "10", "11.3");

		// With discount type A, a rate of 120 is refused with a notification and 10 is taken,
		// leaving 113 × 0.9 = 101.7 with tax.
		model.setValue("discounttype", "A", row);
		model.setValue("discountrate", n("120"), row);
		model.setValue("discountrate", n("10"), row);
		BigDecimal byRate = (BigDecimal) model.getValue("amountandtax", row);
		// With type C, a discount amount of 200 exceeds 10 × 11.3 = 113 and is refused. The 13
		// that follows leaves 100, and the rate field then shows 13 / 10 = 1.3 per box.
		model.setValue("discounttype", "C", row);
		model.setValue("discountamount", n("200"), row);
		model.setValue("discountamount", n("13"), row);

		assertEquals(List.of("折扣方式为折扣率(%)时，0≤单位折扣(率)≤100。", "折扣方式为“折扣额”时，折扣额不能大于“数量”乘以“含税单价”。"),
				view.getNotifications());
		assertAmount("101.7", byRate);
		assertAmount("100", model.getValue("amountandtax", row));
		assertAmount("1.3", model.getValue("discountrate", row));
		assertAmount("100", model.getValue("totalallamount"));
	}

	@Test
	void enteredByTotalThePriceIsWorkedBackUnlessAFullDiscountForbidsIt() {
		FormView view = acceptance();
		IDataModel model = view.getModel();
		int row = line(model, "10", "11.3");
		// Header flag under which the total with tax is typed and the price is worked back from
		// it.
		model.setValue("inputamount", true);

		// A total of 226 over 10 boxes gives 22.6 with tax and 22.6 / 1.13 = 20 without it.
		model.setValue("amountandtax", n("226"), row);
		// Both later quantities are expected to leave the row at 10. The only notification
		// expected is the one raised once the 100% discount makes working back the price
		// impossible.
		model.setValue("qty", n("-4"), row);
		model.setValue("discounttype", "A", row);
		model.setValue("discountrate", n("100"), row);
		model.setValue("qty", n("20"), row);

		// Row -1 asks for the column's enabled state, not one row's: entering by total opens the
		// total and locks the price.
		assertEquals(Boolean.TRUE, view.isEnabled("amountandtax", -1));
		assertEquals(Boolean.FALSE, view.isEnabled("priceandtax", -1));
		assertAmount("22.6", model.getValue("priceandtax", row));
		assertAmount("20", model.getValue("price", row));
		assertAmount("10", model.getValue("qty", row));
		assertEquals(List.of("折扣方式为折扣率(%)时，单位折扣(率)为100，无法反算价格，请修改。"), view.getNotifications());
	}

	@Test
	void theExpenseIsAllocatedByShareTheLastRowTakingTheRest() {
		IDataModel model = acceptance().getModel();
		// Allocation by percentage: 30% of 200.01 is 60.003, rounded to 60.00. The last row takes
		// the rest, 200.01 - 60.00 = 140.01, rather than its own 70%.
		model.setValue("isexpensealloc", true);
		model.setValue("a_allocationper", n("30"), model.createNewEntryRow("allocationentry"));
		model.setValue("a_allocationper", n("70"), model.createNewEntryRow("allocationentry"));

		model.setValue("totalamount", n("200.01"));

		assertEquals(Boolean.TRUE, model.getValue("isallocbyper"));
		assertAmount("60.00", model.getValue("a_allocationamt", 0));
		assertAmount("140.01", model.getValue("a_allocationamt", 1));
		// Turning expense allocation off removes the allocation rows.
		model.setValue("isexpensealloc", false);
		assertEquals(0, model.getEntryRowCount("allocationentry"));
	}

	@Test
	void aReturnShowsItsAmountsRedAndPositive() {
		// A bill of business type 1131 stored with negative quantity and amounts, then opened from
		// storage.
		DynamicObject bill = object("pm_puracceptbill", "biztype", saved("bd_biztype", "number", "1131"),
				"totalallamount", n("-113"));
		row(bill, "billentry", "qty", n("-10"), "amountandtax", n("-113"));
		save(bill);

		FormView view = open("pm_puracceptbill", bill.getPkValue());

		// Opened, the return shows its total and quantity as positive values.
		assertAmount("113", view.getModel().getValue("totalallamount"));
		assertAmount("10", view.getModel().getValue("qty", 0));
		// The grid's font colour property for the total with tax is red.
		assertEquals("#ff0000", ((EntryGrid) view.getControl("billentry")).getColumnProperty("amountandtax", "fc"));
	}

	@Test
	void theReceivingOperatorBringsHisDepartmentWhichNeedsTheOrg() {
		DynamicObject dept = saved("bos_org", "number", "DEPT-ACC");
		DynamicObject user = saved("bos_user", "number", "U-ACC", "org", dept);
		FormView view = acceptance();
		IDataModel model = view.getModel();

		// Picking the receiving operator fills the receiving department from that user's org.
		model.setValue("recoperator", user.getPkValue());
		DynamicObject recDept = (DynamicObject) model.getValue("recdept");
		// With the org cleared, the department lookup is refused (null) and the user is asked to
		// choose the demand org first.
		model.setValue("org", null);

		assertEquals(dept.getPkValue(), recDept.getPkValue());
		assertNull(view.beforeF7Select("recdept", -1));
		assertEquals(List.of("请选择“需求组织”。"), view.getNotifications());
	}
}
