/*
 * These tests run the save, submit and adjust operations of price lists, price adjustments and
 * quote schemes through the fixture and check the messages each validator raises, in order. Each
 * test builds its bills in memory with object and row, then passes the operation result to
 * messages. That call keeps only one validator class's messages, so other validators can't change
 * the asserted list. The org is saved once and shared, and each price list is built from the same
 * template.
 */
package kd.scmc.pmp.validation;

import static kd.scmc.pm.HostFixture.date;
import static kd.scmc.pm.HostFixture.messages;
import static kd.scmc.pm.HostFixture.n;
import static kd.scmc.pm.HostFixture.object;
import static kd.scmc.pm.HostFixture.operate;
import static kd.scmc.pm.HostFixture.row;
import static kd.scmc.pm.HostFixture.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.scmc.pm.HostFixture;
import kd.scmc.pmp.validation.adjust.PurPriceAdjustSubmitValidator;
import kd.scmc.pmp.validation.price.PurPriceAdjustValidator;
import kd.scmc.pmp.validation.price.PurPriceListMaterialValidator;
import kd.scmc.pmp.validation.price.PurPriceListStairValidator;
import kd.scmc.pmp.validation.price.PurPriceListTaxValidator;
import kd.scmc.pmp.validation.price.PurPriceSubmitValidator;
import kd.scmc.pmp.validation.quote.PurQuoteScmcParamValidator;

/**
 * The validators of price lists, price adjustments and quote schemes.
 */
class PurPriceValidatorsTest {

	/**
	 * Saved once in boot; every template price list belongs to this org.
	 */
	private static DynamicObject org;

	@BeforeAll
	static void boot() {
		HostFixture.boot();
		org = saved("bos_org", "number", "ORG-P");
	}

	private static DynamicObject priceList(boolean isTax) {
		// isstair is off by default and createtime is fixed, and the tax rate test measures the
		// rate's validity against that create time.
		return object("pm_purpricelist", "org", org, "istax", isTax, "isstair", false, "createtime",
				date("2026-04-01"));
	}

	@Test
	void aConsistentPriceListIsSavedAndSubmitted() {
		DynamicObject list = priceList(true);
		// The figures agree: 10 × (1 + 13%) = 11.3 for priceandtax, and 11.3 lies between the
		// floor of 5 and the ceiling of 20, so no validator objects.
		row(list, "priceentryentity", "price", n("10"), "priceandtax", n("11.3"), "taxrate", n("13"), "pricefloor",
				n("5"), "priceceiling", n("20"));

		assertTrue(operate("save", "pm_purpricelist", list).isSuccess());
		OperationResult submitted = operate("submit", "pm_purpricelist", list);

		assertTrue(submitted.isSuccess(), () -> submitted.getAllErrorOrValidateInfo().toString());
		// A successful submit is expected to move the status to "B".
		assertEquals("B", list.getString("status"));
	}

	@Test
	void priceRowsNeedAUnitOfTheMaterialOrderedDatesAndPricesWithinLimits() {
		DynamicObject kilo = saved("bd_measureunits", "number", "KG");
		DynamicObject box = saved("bd_measureunits", "number", "BOX");
		DynamicObject gram = saved("bd_measureunits", "number", "G");
		DynamicObject master = saved("bd_material", "number", "M-P", "baseunit", kilo);
		// The material master gets KG as its base unit and BOX as an extra unit, so only KG and
		// BOX are usable units and G is not.
		saved("bd_multimeasureunit", "materialid", master, "measureunitid", box);
		DynamicObject material = saved("bd_materialpurchaseinfo", "masterid", master);
		DynamicObject list = priceList(false);
		// Row 1 passes: BOX is a usable unit and the list has istax false, so a price of 10 is
		// enough.
		row(list, "priceentryentity", "material", material, "unit", box, "price", n("10"), "priceandtax", n("10"));
		// Row 2 gives three messages in a fixed order: the unit G isn't usable, the effect date is
		// after the expiry date, and the tax-included price of 11 is below the floor of 12; 10 ×
		// 1.10 = 11, so the tax figures themselves agree.
		row(list, "priceentryentity", "material", material, "unit", gram, "price", n("10"), "priceandtax", n("11"),
				"taxrate", n("10"), "pricefloor", n("12"), "priceeffectdate", date("2026-02-01"), "priceexpirydate",
				date("2026-01-01"));
		// On a list with istax false, a zero price is expected to count as missing and gives the
		// fourth message.
		row(list, "priceentryentity", "price", n("0"));

		List<String> found = messages(operate("save", "pm_purpricelist", list), PurPriceListMaterialValidator.class);

		assertEquals(List.of("价格明细第2行计量单位编码“G”不是物料编码“M-P”的可用计量单位。", "价格明细第2行价格生效日期必须小于等于价格失效日期。",
				"价格明细第2行含税单价必须大于等于最低限价。", "价格明细第3行含税为“否”，请录入单价。"), found);
	}

	@Test
	void stairPricesMustBeTurnedOnAndWellFormed() {
		DynamicObject list = priceList(true);
		// The list has isstair false but the row has isstairprice true and a stair subrow, which
		// gives the first two expected messages.
		DynamicObject off = row(list, "priceentryentity", "isstairprice", true, "priceandtax", n("9"), "price", n("9"));
		row(off, "purstairprice", "stairqtystart", n("0"), "stairqtyend", n("10"), "stairprice", n("9"));
		DynamicObject on = priceList(true);
		on.set("isstair", true);
		DynamicObject gap = row(on, "priceentryentity", "isstairprice", true, "priceandtax", n("9"), "price", n("9"),
				"pricefloor", n("8"));
		row(gap, "purstairprice", "stairqtystart", n("0"), "stairqtyend", n("10"), "stairprice", n("9"));
		// The stair rows leave a gap from 10 to 12, and the second row's price of 7 is below the
		// floor of 8; the stair validator reports these, and the submit validator reports the gap
		// as a "from" that differs from the previous "to".
		row(gap, "purstairprice", "stairqtystart", n("12"), "stairqtyend", n("20"), "stairprice", n("7"));

		// Both lists are saved in one operation, so their stair messages come back in one list,
		// those of list first.
		OperationResult saved = operate("save", "pm_purpricelist", list, on);
		List<String> submitted = messages(operate("submit", "pm_purpricelist", on), PurPriceSubmitValidator.class);

		assertEquals(List.of("启用阶梯为“否”，价格明细第1行的阶梯价格应为“否”。", "启用阶梯为“否”，价格明细第1行对应的阶梯价格分录应为空。",
				"价格明细第1行对应的阶梯价格子分录维护有误，请检查。", "价格明细第1行对应的阶梯价格子分录维护有误，请检查。", "价格明细第1行的阶梯价格应大于等于最低限价。"),
				messages(saved, PurPriceListStairValidator.class));
		assertEquals(List.of("第1行价格明细的阶梯价格子分录维护有误：每行的“有效区间-从”应等于上一行“有效区间-至”。"), submitted);
	}

	@Test
	void theTaxRateMustBeInForceWhenTheListIsMade() {
		DynamicObject list = priceList(true);
		row(list, "priceentryentity", "price", n("1"), "priceandtax", n("1"), "taxrateid",
				saved("bd_taxrate", "number", "OLD", "expdate", date("2026-03-01")));

		assertEquals(List.of("价格明细第1行，“创建时间”未在税率“OLD”的有效日期范围内。"),
				messages(operate("save", "pm_purpricelist", list), PurPriceListTaxValidator.class));
	}

	@Test
	void submitNeedsAPriceWithinTheLimitsAndOrderedDates() {
		DynamicObject list = priceList(true);
		// A tax-included price of 0 is expected to count as unfilled and also to fall below the
		// floor of 5, and the ceiling of 3 is below that floor, so row 1 yields three messages.
		row(list, "priceentryentity", "priceandtax", n("0"), "pricefloor", n("5"), "priceceiling", n("3"));
		// Row 2 has no floor, so it gives only the reversed date and reversed quantity messages
		// (10 is not less than 5).
		row(list, "priceentryentity", "priceandtax", n("4"), "qtyfrom", n("10"), "qtyto", n("5"), "priceeffectdate",
				date("2026-02-01"), "priceexpirydate", date("2026-01-01"));

		List<String> found = messages(operate("submit", "pm_purpricelist", list), PurPriceSubmitValidator.class);

		assertEquals(List.of("请填写“价格明细单据体”第1行“含税单价”。", "价格明细第1行最高限价必须大于等于最低限价。",
				"价格明细第1行含税单价必须大于等于最低限价。", "价格明细第2行价格生效日期需小于等于价格失效日期。", "价格明细第2行采购数量（从）应小于采购数量（至）。"), found);
	}

	@Test
	void onlyAnAuditedEnabledPriceListIsAdjusted() {
		// Saved straight to the store and not through an operation, so their statuses are set
		// directly: "A" for the draft and "C" for the audited list.
		DynamicObject draft = HostFixture.save(object("pm_purpricelist", "status", "A", "enable", "1"));
		DynamicObject audited = HostFixture.save(object("pm_purpricelist", "status", "C", "enable", "1"));

		OperationResult result = operate("adjust", "pm_purpricelist", draft, audited);

		assertEquals(List.of("只有数据状态为“已审核”且使用状态“可用”的价目表允许进行调价。"),
				messages(result, PurPriceAdjustValidator.class));
		// The validator rejects only the draft, so the audited list is the only success key.
		assertEquals(List.of(audited.getPkValue()), result.getSuccessPkIds());
	}

	@Test
	void anAdjustmentNeedsItsPriceWithinItsLimitsAndOrderedDates() {
		DynamicObject adjust = object("pm_purpriceadjust", "istax", false);
		row(adjust, "priceentryentity", "adjprice", n("0"), "adjpricefloor", n("5"), "adjpriceceiling", n("3"));
		// Row 2's tax-included price of 2 is below its floor of 3, and the check applies even
		// though istax is false.
		row(adjust, "priceentryentity", "adjprice", n("2"), "adjpriceandtax", n("2"), "adjpricefloor", n("3"),
				"adjpriceeffectdate", date("2026-02-01"), "adjpriceexpirydate", date("2026-01-01"));

		List<String> found = messages(operate("submit", "pm_purpriceadjust", adjust),
				PurPriceAdjustSubmitValidator.class);

		assertEquals(List.of("请填写“调整明细单据体”第1行“单价”。", "调整明细第1行最高限价必须大于等于最低限价。", "调整明细第2行含税单价必须大于等于最低限价。",
				"调整明细第2行价格生效日期需小于等于价格失效日期。"), found);
	}

	@Test
	void aQuoteSchemeFollowsThePriceModelParameter() {
		DynamicObject scheme = object("plat_quotescheme", "isnewmode", true);

		List<String> off = messages(operate("save", "plat_quotescheme", scheme), PurQuoteScmcParamValidator.class);
		// The parameter is off for the first save, which gives the message; it is turned on for
		// the second save and off again right after, so later tests see it off.
		HostFixture.pmParams(100L, "isnewmode", true);
		OperationResult on = operate("save", "plat_quotescheme", scheme);
		HostFixture.pmParams(100L, "isnewmode", false);

		// This text is asserted exactly and differs from the form notices in the quote test.
		assertEquals(List.of("请先“启用”供应链参数“采购价格启用价格模型”。"), off);
		assertTrue(on.isSuccess(), () -> on.getAllErrorOrValidateInfo().toString());
	}
}
