/*
 * Exercises the validators that the purchase order's submit and audit run. The helpers build the
 * scenarios: material saves a new purchase information record and master each call. order builds
 * an unsaved order with one row at a fixed amount of 50 whatever the quantity. sourceList saves a
 * source list covering that order's date. Organisation parameters set through pmParams choose the
 * control mode, and each test reads the messages of one validator class.
 */
package kd.scmc.pm.validation.order;

import static kd.scmc.pm.HostFixture.date;
import static kd.scmc.pm.HostFixture.messages;
import static kd.scmc.pm.HostFixture.n;
import static kd.scmc.pm.HostFixture.object;
import static kd.scmc.pm.HostFixture.operate;
import static kd.scmc.pm.HostFixture.pmParams;
import static kd.scmc.pm.HostFixture.row;
import static kd.scmc.pm.HostFixture.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.scmc.pm.HostFixture;
import kd.scmc.pm.validation.core.MaterialValidator;

/**
 * The validators that the purchase order's submit and audit run: over-payment, requisitions, source control and
 * purchase batches, purchase control, materials and the order's other rules.
 */
class PurOrderSubmitValidatorsTest {

	private static DynamicObject unit;

	@BeforeAll
	static void boot() {
		HostFixture.boot();
		// Unit with precision 2, shared by every order row built here.
		unit = saved("bd_measureunits", "number", "KG", "precision", 2, "precisionaccount", "1");
	}

	/** A purchase material: its purchase information and the material it is of, in a group. */
	private static DynamicObject material(Object... values) {
		// Each call saves a new master and group with the same numbers. The purchase information
		// is approved-supplier and requisition free by default until values override it.
		DynamicObject master = saved("bd_material", "number", "M", "name", "Bolt", "group",
				saved("bd_materialgroup", "number", "G"), "farmproducts", false, "enablevmi", false);
		DynamicObject material = object("bd_materialpurchaseinfo", "masterid", master, "isapprovedsupplier", false,
				"isneedrequest", false);
		HostFixture.set(material, values);
		return HostFixture.save(material);
	}

	private static DynamicObject order(DynamicObject org, DynamicObject supplier, DynamicObject material, String qty) {
		// Overpayment is allowed so that rule stays quiet. The date 2026-06-01 falls inside the
		// source list built below and outside the first price-list line.
		DynamicObject order = object("pm_purorderbill", "billno", "PO", "org", org, "supplier", supplier, "biztime",
				date("2026-06-01"), "isallowoverpay", true, "billstatus", "A");
		// The amounts stay at 50 for any quantity. The amount-limit test below changes the limit,
		// not the amount.
		row(order, "billentry", "material", material, "unit", unit, "qty", n(qty), "baseqty", n(qty), "price",
				n("5"), "amountandtax", n("50"), "amountup", n("50"));
		return order;
	}

	private static DynamicObject sourceList(DynamicObject org, DynamicObject supplier, DynamicObject material) {
		DynamicObject list = object("pm_sourcelist", "number", "SL", "org", org, "supplier", supplier, "status", "C",
				"enable", "1");
		// Valid all year around the order date and not frozen. The maximum order quantity of 50 is
		// the limit the source-control test crosses with 60.
		row(list, "entryentity", "type", "A", "material", material, "effectdate", date("2026-01-01"), "expirydate",
				date("2026-12-31"), "frozenstatus", "A", "maxbillbaseqty", n("50"), "minbillbaseqty", n("0"),
				"packingbaseqty", n("0"));
		return HostFixture.save(list);
	}

	@Test
	void withoutOverPaymentAFreeRowOrARaisedLimitIsRefused() {
		DynamicObject order = object("pm_purorderbill", "isallowoverpay", false);
		// Row 1 is a non-gift row at price 0, with a receive limit of 12 above its base quantity
		// of 10; these are the two cases named by the expected messages. Row 2 is also at price 0
		// but marked "C", and adds no third message.
		row(order, "billentry", "price", n("0"), "ispresent", false, "baseqty", n("10"), "receivebaseqtyup", n("12"));
		row(order, "billentry", "price", n("0"), "entrychangetype", "C");

		List<String> found = messages(operate("submit", "pm_purorderbill", order),
				PurOrderBillAllowOverPayValidator.class);

		assertEquals(List.of("物料明细赠品为“否”并且单价为0，请修改超额付款应该为“是”。",
				"请修改“允许超额付款”为“是”，物料明细收货上限数量大于数量或者上限金额大于价税合计。"), found);
	}

	@Test
	void aMaterialThatNeedsARequisitionNeedsASourceRow() {
		DynamicObject order = object("pm_purorderbill", "isallowoverpay", true);
		DynamicObject needy = material("isneedrequest", true);
		// Only row 1 is refused. It has neither a source id nor a sales id (both 0). Row 2 has
		// source 7, and row 3 is a gift.
		row(order, "billentry", "material", needy, "srcbillid", 0L, "salbillid", 0L);
		row(order, "billentry", "material", needy, "srcbillid", 7L);
		row(order, "billentry", "material", needy, "ispresent", true);

		assertEquals(List.of("第1行物料明细中的物料需要请购。"),
				messages(operate("submit", "pm_purorderbill", order), NeedRequestValidator.class));
	}

	@Test
	void anApprovedSupplierMaterialNeedsASourceListWhoseLimitsHold() {
		DynamicObject org = saved("bos_org", "number", "ORG-SC");
		DynamicObject supplier = saved("bd_supplier", "number", "S-SC");
		DynamicObject material = material("isapprovedsupplier", true);
		// In this mode an approved-supplier material with no matching source list fails. Once the
		// list exists, 60 exceeds its maximum of 50, while 40 is accepted.
		pmParams(org, "purbatchcontrol", "C", "batchcontrolsource", "A");

		List<String> unlisted = messages(operate("submit", "pm_purorderbill", order(org, supplier, material, "60")),
				SouceControlValidator.class);
		sourceList(org, supplier, material);
		List<String> overLimit = messages(operate("submit", "pm_purorderbill", order(org, supplier, material, "60")),
				SouceControlValidator.class);
		OperationResult within = operate("submit", "pm_purorderbill", order(org, supplier, material, "40"));

		assertEquals(List.of("第1行“物料明细”不满足“货源控制”。"), unlisted);
		assertEquals(List.of("第1行，订单数量大于货源清单设置的最大订单量50.00，无法提交请修改。"), overLimit);
		assertTrue(within.isSuccess(), () -> within.getAllErrorOrValidateInfo().toString());
	}

	@Test
	void aWarningLevelPurchaseBatchRuleReportsAndLetsTheOrderGo() {
		DynamicObject org = saved("bos_org", "number", "ORG-WARN");
		DynamicObject supplier = saved("bd_supplier", "number", "S-WARN");
		DynamicObject material = material("packingbaseqty", n("6"));
		// Packing batch 6: quantity 10 is not a multiple of 6, so the rule reports at warning
		// level while the submit still succeeds.
		pmParams(org, "purbatchcontrol", "B", "batchcontrolsource", "B");

		OperationResult result = operate("submit", "pm_purorderbill", order(org, supplier, material, "10"));

		assertTrue(result.isSuccess());
		assertEquals(List.of("第1行，订单数量不符合物料采购信息设置的包装批量6.00的整数倍，是否继续？"),
				messages(result, SouceControlValidator.class));
		assertEquals(ErrorLevel.Warning, result.getAllErrorOrValidateInfo().get(0).getLevel());
	}

	@Test
	void theOperatorGroupMayOnlyBuyTheMaterialsItIsAllowed() {
		DynamicObject org = saved("bos_org", "number", "ORG-CTRL");
		DynamicObject buyers = saved("bd_operatorgroup", "number", "BUYERS");
		DynamicObject others = saved("bd_operatorgroup", "number", "OTHERS");
		DynamicObject material = material();
		// The control record uses the master material, not the purchase information. It permits
		// only the BUYERS group, so OTHERS is refused and BUYERS is accepted.
		saved("msbd_datactrl", "material", material.getDynamicObject("masterid"), "operatorgroup", buyers);
		pmParams(org, "opermaterctrl", true);
		DynamicObject order = order(org, saved("bd_supplier", "number", "S-CTRL"), material, "1");
		order.set("operatorgroup", others);

		List<String> refused = messages(operate("submit", "pm_purorderbill", order), CanPurControlValidator.class);
		order.set("operatorgroup", buyers);
		List<String> allowed = messages(operate("submit", "pm_purorderbill", order), CanPurControlValidator.class);

		assertEquals(List.of("“物料明细”第1行,针对订单当前采购员（组、部门）不可采。"), refused);
		assertEquals(List.of(), allowed);
	}

	@Test
	void auditChecksFarmProductsAndSourceControl() {
		DynamicObject farmOrders = object("bos_billtype");
		// The id is set on an unsaved bill type. The expected message names the bill type as the
		// farm-product order type, and the material is saved with farmproducts false.
		farmOrders.set("id", 1436815416587466752L);
		DynamicObject org = saved("bos_org", "number", "ORG-MAT");
		DynamicObject material = material("isapprovedsupplier", true);
		DynamicObject order = order(org, saved("bd_supplier", "number", "S-MAT"), material, "1");
		// Status "B" is set before audit. The approved-supplier material has no source list for
		// this organisation, which gives the second message.
		HostFixture.set(order, "billtype", farmOrders, "billstatus", "B");

		List<String> found = messages(operate("audit", "pm_purorderbill", order), MaterialValidator.class);

		assertEquals(List.of("物料明细第1行，“单据类型”为“农产品采购订单”，物料编码“Bolt”的农产品不为“是”。", "第1行物料明细不满足货源控制。"),
				found);
	}

	@Test
	void auditChecksThePriceListTheExpenseRowsAndTheAmountLimit() {
		DynamicObject org = saved("bos_org", "number", "ORG-PO");
		DynamicObject supplier = saved("bd_supplier", "number", "S-PO");
		// Supplier and organisation both differ from the order's, and the only price line starts
		// after the order date, so three price-list messages are expected.
		DynamicObject priceList = object("pm_purpricelist", "supplierid", saved("bd_supplier", "number", "S-PL"),
				"org", saved("bos_org", "number", "ORG-PL"));
		row(priceList, "priceentryentity", "priceeffectdate", date("2026-07-01"), "priceexpirydate",
				date("2026-12-31"));
		// The line type counts as an expense type through this entity number. Row 1 then needs an
		// expense item, and it has none.
		DynamicObject expenseItems = object("bd_serviceattribute", "entity", object("bos_entityobject", "number",
				"er_expenseitemedit"));
		DynamicObject expenseLine = saved("bd_linetype", "number", "EXP", "serviceattribute", expenseItems);
		DynamicObject order = order(org, supplier, material(), "1");
		HostFixture.set(order, "pricelist", priceList, "billstatus", "B");
		// Row 1 controls its limit at 40, below its amount of 50, so it is refused. Row 2 does not
		// control the limit and passes with a limit of 0.
		HostFixture.set(order.getDynamicObjectCollection("billentry").get(0), "linetype", expenseLine,
				"iscontrolamountup", true, "amountup", n("40"));
		row(order, "billentry", "material", material(), "unit", unit, "qty", n("1"), "amountandtax", n("50"),
				"iscontrolamountup", false, "amountup", n("0"));

		List<String> found = messages(operate("audit", "pm_purorderbill", order), PoOtherValidator.class);
		// Adding one line covering 2026-06-01 is enough to drop the date message, even though the
		// earlier line still excludes the date.
		row(priceList, "priceentryentity", "priceeffectdate", date("2026-01-01"), "priceexpirydate",
				date("2026-06-30"));
		List<String> coveredByALine = messages(operate("audit", "pm_purorderbill", order), PoOtherValidator.class);

		assertEquals(List.of("“价目表”供应商与“订货供应商”不同。", "“订单日期”不在“价目表”生效日期和失效日期范围内。",
				"“价目表”采购组织与单据的“采购组织”不一致。", "物料明细第1行，行类型为费用项目，费用项目不能为空。", "物料明细第1行，上限金额不能小于价税合计。"),
				found);
		assertFalse(coveredByALine.contains("“订单日期”不在“价目表”生效日期和失效日期范围内。"), coveredByALine::toString);
	}
}
