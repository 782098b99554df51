/*
 * Checks the finance write-backs to purchase orders by calling PurFiService methods by name with
 * parameter maps built by writeBack, then reloading the order to read the stored amounts. Each
 * case makes its own settlement organisation and order, so every write-back starts from that
 * fixture order's values. The single-map helper wraps one parameter in a list, which is the form
 * the methods take; the batch and empty cases pass lists directly.
 */
package kd.scmc.pm.mservice;

import static kd.scmc.pm.HostFixture.n;
import static kd.scmc.pm.mservice.ServiceFixture.call;
import static kd.scmc.pm.mservice.ServiceFixture.line;
import static kd.scmc.pm.mservice.ServiceFixture.order;
import static kd.scmc.pm.mservice.ServiceFixture.org;
import static kd.scmc.pm.mservice.ServiceFixture.reload;
import static kd.scmc.pm.mservice.ServiceFixture.writeBack;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.scmc.pm.HostFixture;

/**
 * The write-backs of the finance apps to purchase orders (PurFiService), called by name.
 */
class PurFiServiceTest {

	@BeforeAll
	static void boot() {
		HostFixture.boot();
	}

	private static Map<String, Object> call(String method, Map<String, Object> param) {
		return ServiceFixture.call("PurFiService", method, List.of(param));
	}

	@Test
	void payableQuantityAndAmountAreAddedToTheOrderLineInItsUnits() {
		DynamicObject settleOrg = org();
		DynamicObject order = order(settleOrg);
		Object lineId = line(order, "billentry", 0).getPkValue();

		// Two write-backs add up: amount 230 + 20 = 250 and base quantity 25 + 5 = 30. The pricing
		// quantity of 3 follows from 30 at the ten base units per pricing unit that both quantity
		// cases' figures imply for the fixture order.
		Map<String, Object> result = call("WbApQtyAndAmount", writeBack(order, lineId, settleOrg, "230", "25"));
		call("WbApQtyAndAmount", writeBack(order, lineId, settleOrg, "20", "5"));

		assertEquals(Boolean.TRUE, result.get("success"));
		assertEquals("反写采购订单成功。", result.get("message"));
		DynamicObject line = line(reload(order), "billentry", 0);
		assertEquals(0, n("250").compareTo(line.getBigDecimal("payableamount")));
		assertEquals(0, n("30").compareTo(line.getBigDecimal("payablebaseqty")));
		assertEquals(0, n("3").compareTo(line.getBigDecimal("payablepriceqty")));
	}

	@Test
	void aLineWithOnlyAPayableQuantityAddsTheConvertedQuantityToIt() {
		DynamicObject settleOrg = org();
		DynamicObject order = order(settleOrg);
		// The line starts with a pricing quantity of 1 and no base quantity. A base quantity of 40
		// with no amount adds 40 / 10 = 4, giving 5, while payablebaseqty stays at zero.
		line(order, "billentry", 0).set("payablepriceqty", n("1"));
		HostFixture.save(order);

		call("WbApQtyAndAmount", writeBack(order, line(order, "billentry", 0).getPkValue(), settleOrg, null, "40"));

		DynamicObject line = line(reload(order), "billentry", 0);
		assertEquals(0, n("5").compareTo(line.getBigDecimal("payablepriceqty")));
		assertEquals(0, line.getBigDecimal("payablebaseqty").signum());
	}

	@Test
	void theOrderIsLeftAsItIsForAnotherSettlementOrganisation() {
		DynamicObject order = order(org());

		// The write-back names a settlement organisation other than the order's, so it answers
		// success with the not-met message and writes nothing.
		Map<String, Object> result = call("WbApQtyAndAmount",
				writeBack(order, line(order, "billentry", 0).getPkValue(), org(), "100", "10"));

		assertEquals(Boolean.TRUE, result.get("success"));
		assertEquals("不满足反写采购订单条件。", result.get("message"));
		assertEquals(0, line(reload(order), "billentry", 0).getBigDecimal("payableamount").signum());
	}

	@Test
	void paidAndPrepaidAmountsGoToTheHeaderAndThePaymentPlan() {
		DynamicObject settleOrg = org();
		DynamicObject order = order(settleOrg);
		Object prepayRow = line(order, "purbillentry_pay", 0).getPkValue();

		// The expected values break down as follows: paidallamount 150 = 10 + 20 + 40 + 80,
		// paidpreallamount 140 = 20 + 40 + 80, row paidamount 120 = 40 + 80, and joinpayamount 240
		// = 80 + 160. Each "Only" method adds to just one of these.
		call("WbPayAmountOnly", writeBack(order, null, settleOrg, "10", null));
		call("WbPreAmount", writeBack(order, null, settleOrg, "20", null));
		call("WbPayPlanPayAmount", writeBack(order, prepayRow, settleOrg, "40", null));
		call("WbPayPlanJoinAmount", writeBack(order, prepayRow, settleOrg, "80", null));
		call("WbPayPlanJoinAmountOnly", writeBack(order, prepayRow, settleOrg, "160", null));

		DynamicObject stored = reload(order);
		assertEquals(0, n("150").compareTo(stored.getBigDecimal("paidallamount")));
		assertEquals(0, n("140").compareTo(stored.getBigDecimal("paidpreallamount")));
		DynamicObject payRow = line(stored, "purbillentry_pay", 0);
		assertEquals(0, n("120").compareTo(payRow.getBigDecimal("paidamount")));
		assertEquals(0, n("240").compareTo(payRow.getBigDecimal("joinpayamount")));
		// Only the named prepayment row changes; the second payment row stays at zero.
		assertEquals(0, line(stored, "purbillentry_pay", 1).getBigDecimal("paidamount").signum());
	}

	@Test
	void aFailedGroupOfAWriteBackOfOverAHundredOrdersFailsIt() {
		DynamicObject settleOrg = org();
		DynamicObject order = order(settleOrg);
		// One valid write-back followed by 150 that name unknown orders, 151 in all.
		List<Map<String, Object>> params = new ArrayList<>(List.of(writeBack(order, null, settleOrg, "10", null)));
		for (int i = 0; i < 150; i++) {
			Map<String, Object> deleted = writeBack(order, null, settleOrg, "10", null);
			deleted.put("mainbillid", DataStore.newId());
			params.add(deleted);
		}

		Map<String, Object> result = ServiceFixture.call("PurFiService", "WbPayAmountOnly", params);

		// The batch answers failure with the unknown-order message, yet the valid order still
		// shows paidallamount 10.
		assertEquals(List.of(false, "接口参数中核心单据ID在数据库中不存在。"),
				List.of(result.get("success"), result.get("message")));
		assertEquals(0, n("10").compareTo(reload(order).getBigDecimal("paidallamount")));
	}

	@Test
	void missingParametersAndUnknownOrdersFail() {
		// An empty list fails with the empty-parameter message.
		Map<String, Object> empty = ServiceFixture.call("PurFiService", "WbPreAmount", List.of());
		Map<String, Object> otherBill = writeBack(order(org()), null, org(), "1", null);
		// Naming a bill type other than the purchase order gets the empty core-bill-id message,
		// even though the id itself is set.
		otherBill.put("mainbillentity", "pm_purapplybill");
		Map<String, Object> unknown = writeBack(order(org()), null, org(), "1", null);
		unknown.put("mainbillid", DataStore.newId());

		assertEquals(List.of(false, "接口参数异常为空。"), List.of(empty.get("success"), empty.get("message")));
		Map<String, Object> notAnOrder = call("WbPayAmountOnly", otherBill);
		assertEquals("接口参数异常，核心单据ID为空。", notAnOrder.get("message"));
		Map<String, Object> notStored = call("WbPayPlanPayAmount", unknown);
		assertEquals(List.of(false, "接口参数中核心单据ID在数据库中不存在。"),
				List.of(notStored.get("success"), notStored.get("message")));
	}
}
