package kd.scmc.pm.mservice;

import static kd.scmc.pm.HostFixture.date;
import static kd.scmc.pm.HostFixture.n;
import static kd.scmc.pm.HostFixture.object;
import static kd.scmc.pm.HostFixture.row;
import static kd.scmc.pm.HostFixture.save;
import static kd.scmc.pm.HostFixture.saved;
import static kd.scmc.pm.mservice.ServiceFixture.call;
import static kd.scmc.pm.mservice.ServiceFixture.line;
import static kd.scmc.pm.mservice.ServiceFixture.order;
import static kd.scmc.pm.mservice.ServiceFixture.org;
import static kd.scmc.pm.mservice.ServiceFixture.reload;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.pm.HostFixture;

/**
 * The purchase order service (PurOrderService) that other apps call by name.
 */
class PurOrderServiceTest {

	@BeforeAll
	static void boot() {
		HostFixture.boot();
	}

	private static JSONObject answer(String method, Object param) {
		return JSON.parseObject(call("PurOrderService", method, param));
	}

	private static Map<String, Object> promise(Object orderId, Object entryId, String promiseDate) {
		Map<String, Object> entry = new HashMap<>();
		entry.put("entryId", entryId);
		entry.put("promiseDate", promiseDate);
		Map<String, Object> bill = new HashMap<>();
		bill.put("orderBillId", orderId);
		bill.put("billEntry", List.of(entry));
		return Map.of("batchBills", List.of(bill));
	}

	@Test
	void generatedOrdersGetTheirAmountsAndPaymentPlan() {
		DynamicObject order = object("pm_purorderbill", "istax", true);
		row(order, "billentry", "qty", n("4"), "priceandtax", n("25"), "taxrate", n("0"));

		List<DynamicObject> bills = call("PurOrderService", "batchSetPODefValue", List.of(order));

		assertEquals(0, n("100").compareTo(bills.get(0).getBigDecimal("totalallamount")));
	}

	@Test
	void promiseDatesOfTheOrderLinesChange() {
		DynamicObject order = order(org());
		Object lineId = line(order, "billentry", 0).getPkValue();

		JSONObject answer = answer("changeOrderBillPromiseDate", promise(order.getPkValue(), lineId, "2024-05-06"));

		assertTrue(answer.getBooleanValue("success"));
		assertEquals(date("2024-05-06"), line(reload(order), "billentry", 0).getDate("promisedate"));
	}

	@Test
	void promiseDatesThatCannotBeReadOrFoundAreRefused() {
		DynamicObject order = order(org());
		Object lineId = line(order, "billentry", 0).getPkValue();

		assertEquals("请输入承诺日期。",
				answer("changeOrderBillPromiseDate", promise(order.getPkValue(), lineId, null)).get("message"));
		assertEquals("请按照以下格式输入承诺日期参数：yyyy-MM-dd。",
				answer("changeOrderBillPromiseDate", promise(order.getPkValue(), lineId, "6 May")).get("message"));
		assertEquals("未查询到相关单据，请检查传递的订单ID参数。",
				answer("changeOrderBillPromiseDate", promise(DataStore.newId(), lineId, "2024-05-06"))
						.get("message"));
		assertTrue(answer("changeOrderBillPromiseDate", Map.of()).getString("message")
				.startsWith("采购订单改变“承诺日期“服务请求参数中，存在如下异常："));
	}

	@Test
	void supplierAttachmentsAreRemovedByUidAndRequestsAreChecked() {
		DynamicObject order = order(org());
		saved("bos_attachment", "formid", "pm_purorderbill", "pkid", order.getPkValue(), "attachkey",
				"supplierattachmentpanel", "uid", "u-1");
		String remove = "{\"orderBillId\":" + order.getPkValue() + ",\"type\":\"B\",\"attachmentList\":[{\"uid\":\"u-1\"}]}";

		assertTrue(answer("changeOrderBillAttachment", remove).getBooleanValue("success"));
		assertTrue(QueryServiceHelper.query("bos_attachment", "id",
				new QFilter[] { new QFilter("pkid", "=", order.getPkValue()) }).isEmpty());
		assertEquals("请输入采购订单ID。", answer("changeOrderBillAttachment", "{\"type\":\"B\"}").get("message"));
		assertEquals("附件列表uid参数为空时不能删除。", answer("changeOrderBillAttachment",
				"{\"orderBillId\":1,\"type\":\"B\",\"attachmentList\":[{\"uid\":\"\"}]}").get("message"));
		assertEquals("附件不在新增和删除类型中，请检测tpye的枚举范围。", answer("changeOrderBillAttachment",
				"{\"orderBillId\":1,\"type\":\"C\",\"attachmentList\":[]}").get("message"));
	}

	@Test
	void receiptCeilingsFallBackToTheBaseQuantity() {
		DynamicObject order = order(org());
		row(order, "billentry", "material", line(order, "billentry", 0).get("material"), "baseqty", n("8"),
				"receivebaseqtyup", n("12"));
		save(order);
		Object first = line(order, "billentry", 0).getPkValue();
		Object second = line(order, "billentry", 1).getPkValue();

		Map<Long, Map<String, Object>> quantities = call("PurOrderService", "queryPOQty",
				List.of((Long) first, (Long) second, (Long) second));

		assertEquals(0, n("100").compareTo((java.math.BigDecimal) quantities.get(first).get("receivebaseqtyup")));
		assertEquals(0, n("12").compareTo((java.math.BigDecimal) quantities.get(second).get("receivebaseqtyup")));
		assertEquals(line(order, "billentry", 0).getDynamicObject("material").getDynamicObject("masterid")
				.getPkValue(), quantities.get(first).get("materialmasterid"));
		assertTrue(((Map<?, ?>) call("PurOrderService", "queryPOQty", List.of())).isEmpty());
	}

	@Test
	void overpaymentDataSumsThePrepaymentsAndAddsTheContract() {
		DynamicObject currency = saved("bd_currency");
		DynamicObject contract = object("conm_purcontract", "isallowoverpay", true, "settlecurrency", currency);
		row(contract, "billentry", "amountandtax", n("500"), "amount", n("450"));
		row(contract, "billentry", "amountandtax", n("300"), "amount", n("270"));
		row(contract, "payentry", "isprepay", true);
		save(contract);
		DynamicObject order = order(org());
		set(order, "isallowoverpay", false, "settlecurrency", currency);
		line(order, "billentry", 0).set("conbillentryid", line(contract, "billentry", 1).getPkValue());
		row(order, "billentry", "amount", n("20"), "baseqty", n("2"));
		set(line(order, "purbillentry_pay", 0), "pretimepoint", "B");
		row(order, "purbillentry_pay", "payamount", n("50"), "isprepay", true, "pretimepoint", " ");
		row(order, "purbillentry_pay", "payamount", n("80"), "isprepay", true, "pretimepoint", "A");
		save(order);
		Map<Long, Set<Long>> asked = new HashMap<>();
		asked.put((Long) order.getPkValue(), null);
		asked.put(0L, Set.of(1L));

		List<Map<String, Object>> orders = call("PurOrderService", "queryOverPayParamAndAmount", asked);

		assertEquals(1, orders.size());
		Map<String, Object> info = orders.get(0);
		assertEquals(List.of(false, currency.getPkValue(), order.getString("billno")),
				List.of(info.get("isallowoverpay"), info.get("settlecurrency"), info.get("billno")));
		assertEquals(0, n("350").compareTo((java.math.BigDecimal) info.get("sumprepayamount")));
		List<Map<String, Object>> lines = (List<Map<String, Object>>) info.get("entryinfo");
		assertEquals(2, lines.size());
		Map<String, Object> linked = lines.stream().filter(line -> line.containsKey("conbillentryid")).findFirst()
				.get();
		assertEquals(List.of(contract.getPkValue(), true, true), List.of(linked.get("conbillid"),
				linked.get("conisallowoverpay"), linked.get("conhasprepay")));
		assertEquals(0, n("800").compareTo((java.math.BigDecimal) linked.get("consumamountandtax")));
		assertEquals(0, n("300").compareTo((java.math.BigDecimal) linked.get("conamountandtax")));
	}

	private static void set(DynamicObject object, Object... values) {
		HostFixture.set(object, values);
	}
}
