/*
 * Exercises the purchase order's save validators: suppliers, owners, organisations, discounts,
 * payment and logistics. Most tests start from order(), which begins with a taxed order, the
 * purchase-capable supplier and payment rates enabled, and applies overrides in pairs. The tests
 * run "save" and compare the messages of one validator class. Relations between organisations are
 * stored as "bos_org_biz" records. Whether an owner, department or receiving organisation is
 * accepted depends on those records.
 */
package kd.scmc.pm.validation.order;

import static kd.scmc.pm.HostFixture.messages;
import static kd.scmc.pm.HostFixture.n;
import static kd.scmc.pm.HostFixture.object;
import static kd.scmc.pm.HostFixture.operate;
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
import kd.scmc.pm.HostFixture;
import kd.scmc.pm.validation.core.order.OwnerValidator;
import kd.scmc.pm.validation.core.order.PayInfoValidator;
import kd.scmc.pm.validation.core.order.SupplierValidator;

/**
 * The validators that the purchase order's save runs: suppliers, owners, organisations, discounts, payment.
 */
class PurOrderSaveValidatorsTest {

	private static DynamicObject purchaseSupplier;

	@BeforeAll
	static void boot() {
		HostFixture.boot();
		// Default supplier for every order. The held supplier below lists only 2 and 3 and is
		// refused both the purchase function and the payee function, so this list has what both
		// roles need.
		purchaseSupplier = saved("bd_supplier", "number", "S-OK", "bizfunction", ",1,2,3,4,", "purchasehold", false);
	}

	/**
	 * Values are field/value pairs. They are applied after the defaults, so they override them.
	 */
	private static DynamicObject order(Object... values) {
		DynamicObject order = object("pm_purorderbill", "istax", Boolean.TRUE, "supplier", purchaseSupplier,
				"ispayrate", Boolean.TRUE);
		HostFixture.set(order, values);
		return order;
	}

	@Test
	void aGoodOrderIsSaved() {
		DynamicObject order = order("billno", "PO-SAVE");
		// Discount type "B" at rate 1 on a taxed price of 10 stays within the price, so the save
		// succeeds and the status is read back as "A".
		row(order, "billentry", "qty", n("2"), "priceandtax", n("10"), "discounttype", "B", "discountrate", n("1"));

		OperationResult result = operate("save", "pm_purorderbill", order);

		assertTrue(result.isSuccess(), () -> result.getAllErrorOrValidateInfo().toString());
		assertEquals("A", order.getString("billstatus"));
	}

	@Test
	void aUnitDiscountAbovePriceIsRefused() {
		DynamicObject order = order();
		// On the taxed order, type "B" at 20 exceeds the taxed price 10. On the untaxed order,
		// type "C" at 11 exceeds the price 10, and the message names the untaxed price.
		row(order, "billentry", "priceandtax", n("10"), "discounttype", "B", "discountrate", n("20"));
		DynamicObject untaxed = order("istax", Boolean.FALSE);
		row(untaxed, "billentry", "price", n("10"), "discounttype", "C", "discountrate", n("11"));

		OperationResult result = operate("save", "pm_purorderbill", order, untaxed);

		assertFalse(result.isSuccess());
		assertEquals(List.of("物料明细第1行“单位折扣（率）”不能大于含税单价。", "物料明细第1行“单位折扣（率）”不能大于单价。"),
				messages(result, DiscountTypeValidator.class));
	}

	@Test
	void theSuppliersMustHaveTheirFunctionsAndValidContacts() {
		DynamicObject held = saved("bd_supplier", "number", "S-HELD", "name", "Held", "bizfunction", ",2,3,",
				"purchasehold", true);
		// Row 0 stays a valid contact. Row 1, "Wang", is marked invalid. Saving afterwards gives
		// both rows keys, and the order then points at row 1.
		DynamicObject contact = row(held, "entry_linkman", "contactperson", "Li", "invalid", false);
		row(held, "entry_linkman", "contactperson", "Wang", "invalid", true);
		HostFixture.save(held);
		DynamicObject invalidContact = held.getDynamicObjectCollection("entry_linkman").get(1);
		// The held supplier serves as both order and payee supplier, so one order raises four
		// refusals: two missing functions, the purchase hold, and the invalid contact.
		DynamicObject order = order("supplier", held, "linkman", invalidContact, "receivesupplier", held);

		List<String> found = messages(operate("save", "pm_purorderbill", order), SupplierValidator.class);

		assertEquals(List.of("订货供应商没有“采购”职能，不允许导入。", "收款供应商没有“收款”职能，不允许导入。",
				"订货供应商“Held”为“采购冻结”状态，不允许导入。", "联系人“Wang”不是订货供应商“S-HELD”的有效联系人，不允许导入。"), found);
		// Only the empty-supplier message comes back. This happens even though the payee supplier
		// is still the held one.
		HostFixture.set(order, "linkman", contact, "supplier", null);
		assertEquals(List.of("订货供应商不能为空。"), messages(operate("save", "pm_purorderbill", order),
				SupplierValidator.class));
	}

	@Test
	void theOwnerIsTheSupplierOrASettlementOrgOfTheReceivingOrg() {
		DynamicObject receiving = saved("bos_org", "number", "REC");
		DynamicObject settling = saved("bos_org", "number", "SET");
		// Relates the settling organisation to the receiving one. Only the first row, whose owner
		// is the settling organisation, passes. The receiving organisation as its own owner is
		// refused.
		saved("bos_org_biz", "fromorg", settling, "fromviewtype", "10", "toorg", receiving, "toviewtype", "05");
		DynamicObject order = order("org", saved("bos_org", "number", "PUR-OWNER"));
		row(order, "billentry", "ownertype", "bos_org", "owner", settling, "entryrecorg", receiving);
		row(order, "billentry", "ownertype", "bos_org", "owner", receiving, "entryrecorg", receiving);
		// An owner of supplier type that differs from the order's supplier is refused.
		row(order, "billentry", "ownertype", "bd_supplier", "owner", saved("bd_supplier", "number", "OTHER"));

		List<String> found = messages(operate("save", "pm_purorderbill", order), OwnerValidator.class);

		assertEquals(List.of("物料明细第2行，货主不是满足条件的核算组织。", "物料明细第3行，货主与订货供应商应该一致。"), found);
	}

	@Test
	void rowOrgsAndDeptsMustBeRelatedToThePurchaseOrg() {
		DynamicObject purchasing = saved("bos_org", "number", "PUR");
		DynamicObject receiving = saved("bos_org", "number", "REC-OK");
		DynamicObject stranger = saved("bos_org", "number", "REC-NO");
		DynamicObject dept = saved("bos_org", "number", "DEPT-NO");
		// Only receiving is related to purchasing. Row 1 passes on its organisation but fails on
		// its department. Row 2 uses an unrelated organisation as both demand and receiving
		// organisation, and gets two messages.
		saved("bos_org_biz", "fromorg", purchasing, "fromviewtype", "02", "toorg", receiving, "toviewtype", "05");
		DynamicObject order = order("org", purchasing);
		row(order, "billentry", "entryrecorg", receiving, "entryrecdept", dept);
		row(order, "billentry", "entryrecorg", stranger, "entryreqorg", stranger);

		List<String> found = messages(operate("save", "pm_purorderbill", order), OrgValidator.class);

		assertEquals(List.of("物料明细第1行，收货部门“DEPT-NO”不是收货组织可用的收货部门。",
				"物料明细第2行，需求组织“REC-NO”不是采购组织可用的需求组织。",
				"物料明细第2行，收货组织“REC-NO”不是采购组织可用的收货组织。"), found);
	}

	@Test
	void thePaymentPlanInvoiceTypeAndPayModeAreChecked() {
		DynamicObject cloud = object("bos_devportal_bizcloud");
		// The id is set directly, and the invoice type is linked to it through "mulbiz". The type
		// "INV-NO" has no such link and is refused.
		cloud.set("id", "SCMC");
		DynamicObject ours = saved("bd_invoicebiztype", "number", "INV-OK");
		row(ours, "mulbiz", "fbasedataid", cloud);
		HostFixture.save(ours);
		DynamicObject theirs = saved("bd_invoicebiztype", "number", "INV-NO");
		DynamicObject credit = saved("bd_biztype", "number", "BT-CREDIT", "bizcategory", "CREDIT");
		DynamicObject order = order("invoicebiztype", theirs, "biztype", credit, "paymode", "CASH");
		// The rates add up to 30 + 60 = 90, so the 100% rule fails. In the second pass below, 30 +
		// 70 = 100 clears it.
		row(order, "purbillentry_pay", "payrate", n("30"));
		row(order, "purbillentry_pay", "payrate", n("60"));

		List<String> found = messages(operate("save", "pm_purorderbill", order), PayInfoValidator.class);

		assertEquals(List.of("付款计划的比例合计必须等于100%。", "发票类别“INV-NO”不是供应链云领域可用的发票类别。",
				"业务类型为“BT-CREDIT”时，付款方式“CASH”不能为现购。"), found);
		// The accepted invoice type, a pay mode other than CASH, and rates that sum to 100 make
		// the payment validator silent.
		HostFixture.set(order, "invoicebiztype", ours, "paymode", "CREDIT");
		order.getDynamicObjectCollection("purbillentry_pay").get(1).set("payrate", n("70"));
		assertEquals(List.of(), messages(operate("save", "pm_purorderbill", order), PayInfoValidator.class));
	}

	@Test
	void logisticsRowsNeedACompanyANumberAndForOneCarrierAPhone() {
		// This carrier name triggers the phone rule: row 2 has a company and number but an empty
		// phone and no sender phone.
		DynamicObject carrier = saved("bd_logisticscompany", "name", "顺丰速运");
		DynamicObject info = object("pm_logisticsinfo");
		row(info, "entryentity", "logisticsnum", "");
		row(info, "entryentity", "logisticscomp", carrier, "logisticsnum", "SF1", "receivephone", "");
		// A logistics bill with no rows is refused as a whole, and neither bill is saved.
		DynamicObject empty = object("pm_logisticsinfo");

		OperationResult result = operate("save", "pm_logisticsinfo", info, empty);

		assertEquals(List.of("请填写第1行“物流公司”。", "请填写第1行“物流单号”。", "第2行物流公司为顺丰，请录入“寄件人电话”或“收件人电话”。",
				"分录未录入物流信息，不允许保存。"), messages(result, LogisticsInfoSaveValidator.class));
		assertTrue(result.getSuccessPkIds().isEmpty());
	}

}
