/*
 * Calls the purchase order write-back services through the host's transaction coordinator, as the
 * finance apps do, and checks both the answer and the order reloaded afterwards. Each test builds
 * its own settlement organisation and order through the service fixture, so amounts start from
 * nothing. run reduces every answer to its success flag and message. That lets one assertion
 * compare a whole reply, and lets a repeated call be compared with the first.
 */
package kd.scmc.pm.mservice;

import static kd.scmc.pm.HostFixture.n;
import static kd.scmc.pm.mservice.ServiceFixture.line;
import static kd.scmc.pm.mservice.ServiceFixture.map;
import static kd.scmc.pm.mservice.ServiceFixture.order;
import static kd.scmc.pm.mservice.ServiceFixture.org;
import static kd.scmc.pm.mservice.ServiceFixture.reload;
import static kd.scmc.pm.mservice.ServiceFixture.writeBack;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.host.Transactions;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.CommonDtxResponse;
import kd.scmc.pm.HostFixture;

/**
 * The write-backs of the finance apps to purchase orders as distributed-transaction services (kdtx), run by the
 * host's transaction coordinator, each once for the same call.
 */
class FiWriteBackTransactionTest {

	@BeforeAll
	static void boot() {
		HostFixture.boot();
	}

	/**
	 * Copies each entry that map builds from the values into a new CommonParam; param() gives an
	 * empty one.
	 */
	private static CommonParam param(Object... values) {
		CommonParam param = new CommonParam();
		map(values).forEach(param::put);
		return param;
	}

	/**
	 * The message goes through String.valueOf, so a missing message reads as "null" rather than
	 * breaking the comparison.
	 */
	private static List<Object> run(String service, Object param) {
		CommonDtxResponse response = (CommonDtxResponse) Transactions.invoke("scmc", "pm", service, param);
		return List.of(response.get("success"), String.valueOf(response.get("message")));
	}

	/**
	 * Reloads the order on every call, so an amount is always read from what was stored.
	 */
	private static BigDecimal amount(DynamicObject order, String field) {
		return reload(order).getBigDecimal(field);
	}

	@Test
	void payableWriteBackRunsOnceForTheSameCall() {
		DynamicObject settleOrg = org();
		DynamicObject order = order(settleOrg);
		List<Map<String, Object>> list = List
				.of(writeBack(order, line(order, "billentry", 0).getPkValue(), settleOrg, "100", "20"));

		List<Object> first = run("WbApQtyAndAmountService", param("list", list));
		// This sends the same list again. The reply must equal the first, and the stored amounts
		// must not double.
		List<Object> again = run("WbApQtyAndAmountService", param("list", list));

		assertEquals(List.of(true, "反写采购订单成功。"), first);
		assertEquals(first, again);
		DynamicObject line = line(reload(order), "billentry", 0);
		assertEquals(0, n("100").compareTo(line.getBigDecimal("payableamount")));
		assertEquals(0, n("2").compareTo(line.getBigDecimal("payablepriceqty")));
	}

	@Test
	void paidAmountIsAddedWhereTheSettlementOrganisationFits() {
		DynamicObject settleOrg = org();
		DynamicObject order = order(settleOrg);
		Object lineId = line(order, "billentry", 0).getPkValue();
		// Both rows point at one order line, but only the first names the settlement organisation.
		// So 60 is added and 500 is not.
		List<Map<String, Object>> list = List.of(
				map("mainbillid", order.getPkValue(), "mainbillentryid", lineId, "orgid", settleOrg.getPkValue(),
						"paidamount", n("60")),
				map("mainbillid", order.getPkValue(), "mainbillentryid", lineId, "orgid", DataStore.newId(),
						"paidamount", n("500")));

		assertEquals(List.of(true, "付款单反写采购订单上的已付款金额"), run("WbPaidAmountService", param("list", list)));
		assertEquals(0, n("60").compareTo(amount(order, "paidallamount")));
		// A row with only the order id, and no line or organisation, still adds its 7, giving 60 +
		// 7 = 67.
		List<Map<String, Object>> orderOnly = List.of(map("mainbillid", order.getPkValue(), "paidamount", n("7")));
		assertEquals(true, run("WbPaidAmountService", param("list", orderOnly)).get(0));
		assertEquals(0, n("67").compareTo(amount(order, "paidallamount")));
	}

	@Test
	void paymentPlanWriteBackPaysTheRowAndTheOrder() {
		DynamicObject settleOrg = org();
		DynamicObject order = order(settleOrg);
		List<Map<String, Object>> list = List
				.of(writeBack(order, line(order, "purbillentry_pay", 0).getPkValue(), settleOrg, "75", null));

		// The 75 lands both on the order's prepaid total and on the payment plan row.
		assertEquals(true, run("WbPayPlanPayAmountService", param("list", list)).get(0));
		DynamicObject stored = reload(order);
		assertEquals(0, n("75").compareTo(stored.getBigDecimal("paidpreallamount")));
		assertEquals(0, n("75").compareTo(line(stored, "purbillentry_pay", 0).getBigDecimal("paidamount")));
	}

	@Test
	void eachSettlementWritesBackAsItsKindAndPaymentTypeSay() {
		DynamicObject settleOrg = org();
		DynamicObject order = order(settleOrg);
		Object org = settleOrg.getPkValue();
		// The 40 payment points to another payment's main bill and counts nowhere. That leaves 5 +
		// 7 = 12 paid, and of that only the 7 of payment type 202 counts as prepaid.
		List<Map<String, Object>> prepay = new ArrayList<>(
				List.of(apSettled(order, org, "202", "40"), apSettled(order, org, "9", "5")));
		prepay.get(0).put("paybill_mainbillid", DataStore.newId());
		prepay.add(apSettled(order, org, "202", "7"));

		assertEquals(List.of(true, "“应付付款结算”反写采购订单成功。"),
				run("WbPayAmountService", param("settleRelation", "appaysettle", "list", prepay)));
		assertEquals(0, n("12").compareTo(amount(order, "paidallamount")));
		assertEquals(0, n("7").compareTo(amount(order, "paidpreallamount")));

		// A refund of −3 under the receipt settlement relation lowers the prepaid total from 7 to
		// 4.
		Map<String, Object> refund = apSettled(order, org, null, "-3");
		refund.put("recbill_rectype_biztype", "103");
		run("WbPayAmountService", param("settleRelation", "aprecsettle", "list", List.of(refund)));
		assertEquals(0, n("4").compareTo(amount(order, "paidpreallamount")));

		// An offset of 30 against the payment plan row, keyed by the payment bill's fields.
		Map<String, Object> offset = map("paybill_paytype_biztype", "202", "paybill_billstatus", "D",
				"paybill_mainbillentity", "pm_purorderbill", "paybill_mainbillid", order.getPkValue(),
				"paybill_mainbillentryid", line(order, "purbillentry_pay", 0).getPkValue(), "settleorgid", org,
				"amount", n("30"));
		run("WbPayAmountService", param("settleRelation", "payrecsettle", "list", List.of(offset)));
		DynamicObject row = line(reload(order), "purbillentry_pay", 0);
		assertEquals(0, n("30").compareTo(row.getBigDecimal("joinpayamount")));
		assertEquals(0, n("30").compareTo(row.getBigDecimal("paidamount")));

		run("WbPayAmountService",
				param("settleRelation", "liqsettle", "list", List.of(apSettled(order, org, null, "100"))));
		// The paid total after all four settlements is 12 − 3 + 30 + 100 = 139.
		assertEquals(0, n("139").compareTo(amount(order, "paidallamount")));
	}

	/** A payable of the order settled by a payment of the type, for the amount. */
	private static Map<String, Object> apSettled(DynamicObject order, Object org, String payType, String amount) {
		// The payment bill's main bill fields are left out here; the test sets one on the first
		// prepay row afterwards.
		return map("paybill_paytype_biztype", payType, "apbill_mainbillentity", "pm_purorderbill",
				"apbill_mainbillid", order.getPkValue(), "settleorgid", org, "amount", n(amount));
	}

	@Test
	void wrongParametersAnswerWhatIsWrong() {
		// Each wrong input gets success false and its own message. The cases are a plain string
		// instead of a parameter object, an empty parameter, an empty list, a blank settlement
		// relation, an unknown one, and a known relation with a row lacking a payment type.
		assertEquals(List.of(false, "接口参数异常"), run("WbPayPlanPayAmountService", "list"));
		assertEquals(List.of(false, "接口参数为空。"), run("WbApQtyAndAmountService", param()));
		assertEquals(List.of(false, "付款单反写采购订单已付款金额服务参数为空。"),
				run("WbPaidAmountService", param("list", List.of())));
		assertEquals(List.of(false, "接口参数“结算类型”为空。"),
				run("WbPayAmountService", param("settleRelation", " ", "list", List.of(map()))));
		assertEquals(List.of(false, "接口参数异常，结算类型不在标准产品预制范围内。"),
				run("WbPayAmountService", param("settleRelation", "unknown", "list", List.of(map()))));
		assertEquals(List.of(false, "接口参数异常，付款单的付款类型的“业务类型”为空。"),
				run("WbPayAmountService", param("settleRelation", "payself", "list", List.of(map()))));
	}
}
