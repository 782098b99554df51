/*
 * Checks three requisition save validators: amounts, organisations and operators, and suppliers.
 * requisition() builds an unsaved taxed bill in a currency with 2 decimals, saved at boot. Its one
 * row has the header total given by the caller. Each test saves through operate and keeps one
 * validator's messages with messages().
 */
package kd.scmc.pm.validation.core;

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
import kd.scmc.pm.validation.core.apply.ApplyAmountValidator;
import kd.scmc.pm.validation.core.apply.ApplyOrgValidator;
import kd.scmc.pm.validation.core.apply.ApplySupplierValidator;

/**
 * The validators of the purchase requisition's save: amounts, organisations and operators, suppliers.
 */
class PurApplyValidatorsTest {

	private static DynamicObject currency;

	@BeforeAll
	static void boot() {
		HostFixture.boot();
		currency = saved("bd_currency", "number", "CNY-A", "amtprecision", 2);
	}

	private static DynamicObject requisition(String total) {
		DynamicObject bill = object("pm_purapplybill", "istax", true, "biztime", date("2026-05-01"), "currency",
				currency, "totalallamount", n(total), "biztype", saved("bd_biztype", "number", "110"));
		// The row is consistent: 2 × 10 = 20, 20 × 1.13 = 22.6 and 2 × 11.3 = 22.6.
		row(bill, "billentry", "qty", n("2"), "price", n("10"), "priceandtax", n("11.3"), "taxrate", n("13"),
				"amount", n("20"), "amountandtax", n("22.6"));
		return bill;
	}

	@Test
	void aRequisitionWithRightAmountsIsSaved() {
		// The header total of 22.6 equals the single row's amountandtax, so no amount message is
		// raised.
		OperationResult result = operate("save", "pm_purapplybill", requisition("22.6"));

		assertTrue(result.isSuccess(), () -> result.getAllErrorOrValidateInfo().toString());
	}

	@Test
	void wrongAmountsAndAnExpiredTaxRateAreRefused() {
		// A total of 30 against 22.6, an amount of 21 against 2 × 10, and a tax rate active only
		// from 2026-06-01, after the biztime of 2026-05-01. Each mistake brings its own message,
		// in the asserted order.
		DynamicObject bill = requisition("30");
		HostFixture.set(bill.getDynamicObjectCollection("billentry").get(0), "amount", n("21"), "taxrateid",
				saved("bd_taxrate", "number", "VAT13", "activedate", date("2026-06-01")));

		List<String> found = messages(operate("save", "pm_purapplybill", bill), ApplyAmountValidator.class);

		assertEquals(List.of("物料明细第1行，“申请日期”未在税率“VAT13”的有效日期范围内。", "物料明细第1行，“金额”和“价税合计”计算不正确。",
				"单据总“价税合计”计算不正确。"), found);
	}

	@Test
	void theDeptOperatorAndDemandOrgMustBelongToTheApplyingOrg() {
		DynamicObject company = saved("bos_org", "number", "CO");
		// D1 has CO as parent. D2 has no parent and is named "Elsewhere", the name the messages
		// quote.
		DynamicObject ownDept = saved("bos_org", "number", "D1", "parent", company);
		DynamicObject foreignDept = saved("bos_org", "number", "D2", "name", "Elsewhere");
		DynamicObject user = saved("bos_user", "number", "u1");
		DynamicObject group = saved("bd_operatorgroup", "number", "G1", "createorg", company, "operatorgrouptype",
				"CGZ");
		DynamicObject otherGroup = saved("bd_operatorgroup", "number", "G2");
		// OP1 is in G1, the CGZ group created by CO, while OP2 is in G2. Both share one user.
		DynamicObject member = saved("bd_operator", "operatornumber", "OP1", "operatorid", user, "operatorgrpid",
				group.getPkValue(), "opergrptype", "CGZ", "invalid", false);
		DynamicObject outsider = saved("bd_operator", "operatornumber", "OP2", "operatorid", user, "operatorgrpid",
				otherGroup.getPkValue(), "opergrptype", "CGZ", "invalid", false);
		DynamicObject bill = object("pm_purapplybill", "org", company, "dept", ownDept);
		// Row 1 (G1 with OP1) passes. Row 2 pairs G1 with OP2. Row 3 has OP2 with no group and D2
		// as demand organisation, which gives two messages.
		row(bill, "billentry", "entryoperatorgroup", group, "entryoperator", member);
		row(bill, "billentry", "entryoperatorgroup", group, "entryoperator", outsider);
		row(bill, "billentry", "entryoperator", outsider, "entryreqorg", foreignDept);

		List<String> rows = messages(operate("save", "pm_purapplybill", bill), ApplyOrgValidator.class);
		DynamicObject withoutOrg = object("pm_purapplybill", "biztype", saved("bd_biztype", "number", "110"));
		// A bill without an organisation saved first in the same operation must not change the
		// messages for the second bill.
		List<String> afterABillWithoutOrg = messages(operate("save", "pm_purapplybill", withoutOrg, bill),
				ApplyOrgValidator.class);
		// With the rows cleared and D2 as department, only the department message is left.
		bill.set("dept", foreignDept);
		bill.getDynamicObjectCollection("billentry").clear();
		List<String> dept = messages(operate("save", "pm_purapplybill", bill), ApplyOrgValidator.class);

		assertEquals(List.of("物料明细第2行，采购员“OP2”不是采购组“G1”下的采购员。", "物料明细第3行，采购员“OP2”不是采购组织范围内有效的采购员。",
				"物料明细第3行，需求组织“Elsewhere”不是采购组织可用的需求组织。"), rows);
		assertEquals(rows, afterABillWithoutOrg);
		assertEquals(List.of("申请部门“D2”不是申请组织可用的行政组织。"), dept);
	}

	@Test
	void aSupplierMustPurchaseAndForVmiBeAVmiSupplier() {
		DynamicObject vmi = saved("bd_biztype", "number", "VMI", "bizcategory", "VMI");
		// S-SELL has bizfunction ",2," and no VMI, so on a VMI business type row 1 gets both
		// messages. S-BUY has ",1," and VMI, and row 2 gets none.
		DynamicObject seller = saved("bd_supplier", "number", "S-SELL", "bizfunction", ",2,", "enablevmi", false);
		DynamicObject buyer = saved("bd_supplier", "number", "S-BUY", "bizfunction", ",1,", "enablevmi", true);
		DynamicObject bill = object("pm_purapplybill", "biztype", vmi);
		row(bill, "billentry", "supplier", seller);
		row(bill, "billentry", "supplier", buyer);

		List<String> found = messages(operate("save", "pm_purapplybill", bill), ApplySupplierValidator.class);

		assertEquals(List.of("物料明细第1行，供应商“S-SELL”没有采购职能，不允许导入。", "物料明细第1行，业务类型领域为VMI，供应商“S-SELL”可VMI不为“是”。"),
				found);
	}
}
