/*
 * Calls the outsourcing order services by service and method name through DispatchServiceHelper,
 * passing the plain maps, JSON strings and id sets other apps pass. It checks both the replies and
 * the orders reloaded from storage. Orders come from the outsourcing fixture, each test under its
 * own bill number. Replies differ by method: a Boolean for status write-back, and a JSON string
 * with success and message for promise dates and attachments. The push returns a map with succed,
 * data and message, billing figures a list of maps, and confirmation a map with a fail message.
 */
package kd.scmc.pm.mservice;

import static kd.scmc.pm.HostFixture.n;
import static kd.scmc.pm.HostFixture.row;
import static kd.scmc.pm.HostFixture.save;
import static kd.scmc.pm.HostFixture.saved;
import static kd.scmc.pm.OmFixture.change;
import static kd.scmc.pm.OmFixture.order;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.scmc.pm.HostFixture;

/**
 * The outsourcing order's services, called by name as other apps call them.
 */
class OmPurOrderServicesTest {

	@BeforeAll
	static void boot() {
		HostFixture.boot();
	}

	/**
	 * Dispatches to the scmc pm services; the result is whatever the named method returns, cast by
	 * each caller.
	 */
	private static Object call(String service, String method, Object... args) {
		return DispatchServiceHelper.invokeBizService("scmc", "pm", service, method, args);
	}

	/**
	 * Reads the order from storage, so assertions see what the services saved rather than the
	 * test's own copy.
	 */
	private static DynamicObject reload(DynamicObject order) {
		return BusinessDataServiceHelper.loadSingle(order.getPkValue(), "pm_om_purorderbill");
	}

	/**
	 * Builds an insertion-ordered map from alternating keys and values: map("a", 1, "b", 2) gives
	 * {a=1, b=2}. Keys must be strings and the count even, else the cast or entries[i + 1] fails.
	 */
	private static Map<String, Object> map(Object... entries) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < entries.length; i += 2) {
			map.put((String) entries[i], entries[i + 1]);
		}
		return map;
	}

	@Test
	void theSuppliersStatusesPromiseDatesAndFilesAreWrittenBackToItsOrders() throws Exception {
		DynamicObject order = order("OM-W1", "C", "5");
		Object rowId = order.getDynamicObjectCollection("billentry").get(0).getPkValue();
		// Adds one attachment (type A) to the order. The attachment count is taken right after
		// this call, before the removal below.
		String bound = (String) call("OmPurOrderOpmService", "writebackAttachment", JSON.toJSONString(map("orderBillId",
				order.getPkValue(), "type", "A", "attachmentList",
				List.of(map("uid", "u1", "name", "drawing.pdf", "size", 10, "url", "files/drawing.pdf")))));
		int boundCount = BusinessDataServiceHelper.load("bos_attachment", "*",
				new QFilter[] { new QFilter("pkid", "=", order.getPkValue()) }).length;

		// Logistics status C is stored, while confirm status Z is not stored and leaves the field
		// empty.
		boolean written = (Boolean) call("OmPurOrderOpmService", "writeBackStatus",
				map("entity", "pm_om_purorderbill", "ids", List.of(order.getPkValue()), "logisticsstatus", "C",
						"confirmstatus", "Z"));
		String promised = (String) call("OmPurOrderOpmService", "writeBackPromiseDate", map("batchBills",
				List.of(map("orderBillId", order.getPkValue(), "billEntry",
						List.of(map("entryId", rowId, "promiseDate", "2026-07-01"))))));
		// Type B with the same uid removes the attachment bound above, leaving none.
		String removed = (String) call("OmPurOrderOpmService", "writebackAttachment", JSON.toJSONString(
				map("orderBillId", order.getPkValue(), "type", "B", "attachmentList", List.of(map("uid", "u1")))));

		assertTrue(written);
		assertEquals("C", reload(order).getString("logisticsstatus"));
		assertEquals("", reload(order).getString("confirmstatus"));
		assertTrue(JSON.parseObject(promised).getBooleanValue("success"), promised);
		assertEquals(HostFixture.date("2026-07-01"),
				reload(order).getDynamicObjectCollection("billentry").get(0).getDate("promisedate"));
		assertTrue(JSON.parseObject(bound).getBooleanValue("success"), bound);
		assertEquals(1, boundCount);
		assertTrue(JSON.parseObject(removed).getBooleanValue("success"), removed);
		assertEquals(0, BusinessDataServiceHelper.load("bos_attachment", "*",
				new QFilter[] { new QFilter("pkid", "=", order.getPkValue()) }).length);
	}

	@Test
	void writeBacksOfWrongParametersChangeNothingAndSayWhy() throws Exception {
		DynamicObject order = order("OM-W2", "C", "5");

		// Without ids, or for a different entity, the status write-back answers false, and the
		// order's confirm status stays empty.
		boolean noIds = (Boolean) call("OmPurOrderOpmService", "writeBackStatus", map("entity", "pm_om_purorderbill"));
		boolean otherEntity = (Boolean) call("OmPurOrderOpmService", "writeBackStatus",
				map("entity", "pm_purorderbill", "ids", List.of(order.getPkValue()), "confirmstatus", "B"));
		// A date not in year-month-day form is refused with a message naming the expected format.
		String badDate = (String) call("OmPurOrderOpmService", "writeBackPromiseDate", map("batchBills",
				List.of(map("orderBillId", order.getPkValue(), "billEntry",
						List.of(map("entryId", 1L, "promiseDate", "01/07/2026"))))));
		// An attachment to add needs a name, and a type other than A or B is refused.
		String noName = (String) call("OmPurOrderOpmService", "writebackAttachment", JSON.toJSONString(map(
				"orderBillId", order.getPkValue(), "type", "A", "attachmentList", List.of(map("uid", "u2")))));
		String otherType = (String) call("OmPurOrderOpmService", "writebackAttachment",
				JSON.toJSONString(map("orderBillId", order.getPkValue(), "type", "C", "attachmentList", List.of())));

		assertFalse(noIds);
		assertFalse(otherEntity);
		assertEquals("", reload(order).getString("confirmstatus"));
		assertEquals("承诺日期参数不符合规范，请按照如下格式：yyyy-MM-dd。", JSON.parseObject(badDate).getString("message"));
		assertEquals("同步供应商附件，附件列表name参数不能为空。", JSON.parseObject(noName).getString("message"));
		assertEquals("附件不在新增和删除类型中，请检测tpye的枚举范围。", JSON.parseObject(otherType).getString("message"));
	}

	@Test
	void anOrdersRowsArePushedToReceiptsSplitByTheSuppliersDeliveries() {
		DynamicObject order = order("OM-W3", "C", "10");
		// Tax-inclusive pricing at 11.3 per unit, so a receipt row's amount with tax is quantity ×
		// 11.3.
		order.set("istax", true);
		DynamicObject row = order.getDynamicObjectCollection("billentry").get(0);
		HostFixture.set(row, "priceandtax", n("11.3"), "taxrate", n("13"));
		save(order);
		// The push needs a conversion rule from the outsourcing order to the purchase receipt. The
		// refusal test below uses another target, for which no rule is saved.
		saved("botp_crlist", "id", "om2purin", "sourceentitynumber", "pm_om_purorderbill", "targetentitynumber",
				"im_purinbill", "enabled", "1");
		// Pushes one order with its single row. The delivery map is keyed by the row id as a
		// string, and each delivery's own keys carry the same id as a suffix.
		Map<Long, Set<Long>> rows = Map.of((Long) order.getPkValue(), Set.of((Long) row.getPkValue()));
		String id = String.valueOf(row.getPkValue());
		LinkedHashMap<String, List<Map<String, String>>> deliveries = new LinkedHashMap<>();
		// Two deliveries, 4 (with supplier lot L-1) and 6, split the row into two receipt rows: 4
		// × 11.3 = 45.2 and 6 × 11.3 = 67.8.
		deliveries.put(id, List.of(Map.of("qty_" + id, "4", "suplot_" + id, "L-1"), Map.of("qty_" + id, "6")));

		@SuppressWarnings("unchecked")
		Map<String, Object> pushed = (Map<String, Object>) call("OmPurOrderOpmService", "omPurOrderBillPush",
				new HashMap<>(map("sourceEntity", "pm_om_purorderbill", "targetEntity", "im_purinbill",
						"pushOrderData", rows, "rowSalOutInfoMap", deliveries)));

		assertEquals(Boolean.TRUE, pushed.get("succed"), () -> String.valueOf(pushed.get("message")));
		Object receiptId = ((List<?>) pushed.get("data")).get(0);
		List<DynamicObject> receiptRows = BusinessDataServiceHelper.loadSingle(receiptId, "im_purinbill")
				.getDynamicObjectCollection("billentry");
		assertEquals(2, receiptRows.size());
		assertEquals("L-1", receiptRows.get(0).getString("suplot"));
		assertEquals(0, n("45.2").compareTo(receiptRows.get(0).getBigDecimal("amountandtax")));
		assertEquals(0, n("67.8").compareTo(receiptRows.get(1).getBigDecimal("amountandtax")));
		// The link tracker must record the one receipt as the order's target.
		assertEquals(Set.of(receiptId), BFTrackerServiceHelper
				.findTargetBills("pm_om_purorderbill", new Long[] { (Long) order.getPkValue() }).get("im_purinbill"));
	}

	@Test
	void pushingWithoutAConversionRuleIsRefused() {
		DynamicObject order = order("OM-W4", "C", "1");
		// No conversion rule leads from the outsourcing order to this target, so the call throws
		// instead of answering.
		Map<String, Object> parameters = new HashMap<>(map("sourceEntity", "pm_om_purorderbill", "targetEntity",
				"im_otherbill", "pushOrderData", Map.of(order.getPkValue(), List.of()), "rowSalOutInfoMap",
				new LinkedHashMap<>()));

		RuntimeException refused = assertThrows(RuntimeException.class,
				() -> call("OmPurOrderOpmService", "omPurOrderBillPush", parameters));

		assertEquals("无可用的转换规则。", refused.getMessage());
	}

	@Test
	void anOrdersBillingFiguresAreGivenByBillWithItsPrepayments() {
		DynamicObject order = order("OM-W5", "C", "5", "3");
		HostFixture.set(order, "isallowoverpay", true, "supplier", saved("bd_supplier", "number", "SUP-W5"));
		// The payment plan rows are prepayments of 30 and 20 and an ordinary 50, so the prepayment
		// sum is 30 + 20 = 50.
		row(order, "purbillentry_pay", "isprepay", true, "payamount", n("30"));
		row(order, "purbillentry_pay", "isprepay", false, "payamount", n("50"));
		row(order, "purbillentry_pay", "isprepay", true, "payamount", n("20"));
		save(order);
		Long firstRow = (Long) order.getDynamicObjectCollection("billentry").get(0).getPkValue();

		@SuppressWarnings("unchecked")
		List<Map<String, Object>> info = (List<Map<String, Object>>) call("OmPurOrderbillService",
				"getOmPurOrderbillInfo", Map.of((Long) order.getPkValue(), Set.of(firstRow), 0L, Set.of()));

		assertEquals(1, info.size());
		assertEquals("OM-W5", info.get(0).get("billno"));
		assertEquals(true, info.get(0).get("isallowoverpay"));
		assertEquals(0, n("50").compareTo((BigDecimal) info.get(0).get("sumprepayamount")));
		List<?> rows = (List<?>) info.get(0).get("entryinfo");
		assertEquals(1, rows.size());
		assertEquals(firstRow, ((Map<?, ?>) rows.get(0)).get("entryid"));
	}

	@Test
	void theSupplierConfirmsTheChangesOfTheCurrentVersionOfItsOrders() {
		DynamicObject order = order("OM-W6", "C", "5");
		// The current change is saved as it is. The older one is marked version 0 before saving
		// and must not take the confirmation.
		DynamicObject current = HostFixture.save(change(order, "OM-W6-X1", "BT"));
		DynamicObject older = change(order, "OM-W6-X0", "BT");
		older.set("version", "0");
		HostFixture.save(older);
		String id = String.valueOf(order.getPkValue());

		// Confirmation B reaches only the current version, and an empty fail message means
		// success. An unknown status X and missing ids are refused with their own fail messages.
		@SuppressWarnings("unchecked")
		Map<String, String> confirmed = (Map<String, String>) call("OmWxPurOrderBillService",
				"updateWxPurOrderBillConfirmStatus",
				map("entry", "pm_om_wxpurorderbill", "ids", List.of(id), "confirmstatus", "B"));
		@SuppressWarnings("unchecked")
		Map<String, String> badStatus = (Map<String, String>) call("OmWxPurOrderBillService",
				"updateWxPurOrderBillConfirmStatus",
				map("entry", "pm_om_wxpurorderbill", "ids", List.of(id), "confirmstatus", "X"));
		@SuppressWarnings("unchecked")
		Map<String, String> noIds = (Map<String, String>) call("OmWxPurOrderBillService",
				"updateWxPurOrderBillConfirmStatus", map("entry", "pm_om_wxpurorderbill"));

		assertEquals("", confirmed.get("fail"));
		assertEquals("B", BusinessDataServiceHelper.loadSingle(current.getPkValue(), "pm_om_wxpurorderbill")
				.getString("confirmstatus"));
		assertEquals("", BusinessDataServiceHelper.loadSingle(older.getPkValue(), "pm_om_wxpurorderbill")
				.getString("confirmstatus"));
		assertEquals("参数传递进来的确认状态不在规定的参数范围中", badStatus.get("fail"));
		assertEquals("接口传递进来参数的ids属性为空", noIds.get("fail"));
	}
}
