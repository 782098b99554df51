/*
 * Calls several purchase services by name through ServiceFixture.call, stores the records each
 * case needs with the HostFixture helpers, and checks both the answers and the stored records
 * afterwards. All cases share one booted host, so each case makes its own organisations, runs and
 * ids with org() and DataStore.newId() instead of relying on fixed keys. Answers that come back as
 * JSON text are parsed before their fields are compared. The last case calls
 * OrgFunctions.checkBizClear directly rather than through a named service.
 */
package kd.scmc.pm.mservice;

import static kd.scmc.pm.HostFixture.billParameter;
import static kd.scmc.pm.HostFixture.date;
import static kd.scmc.pm.HostFixture.n;
import static kd.scmc.pm.HostFixture.object;
import static kd.scmc.pm.HostFixture.row;
import static kd.scmc.pm.HostFixture.save;
import static kd.scmc.pm.HostFixture.saved;
import static kd.scmc.pm.mservice.ServiceFixture.call;
import static kd.scmc.pm.mservice.ServiceFixture.line;
import static kd.scmc.pm.mservice.ServiceFixture.map;
import static kd.scmc.pm.mservice.ServiceFixture.order;
import static kd.scmc.pm.mservice.ServiceFixture.org;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.host.OrgFunctions;
import kd.bos.host.Values;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.pm.HostFixture;

/**
 * The smaller services other apps call by name: the change bill's setting, the purchase forecast, the inventory query
 * extensions, the gathering paths, the consolidation report formulas and the refund check; and the purchase
 * function's organisation checker.
 */
class OtherServicesTest {

	/**
	 * Runs once before any case of the class, so every case shares the one booted host.
	 */
	@BeforeAll
	static void boot() {
		HostFixture.boot();
	}

	@Test
	void changeBillsDeleteCancelledRowsAsTheirParameterSays() {
		// The first answer is taken between the two parameter settings. The pair [true, false]
		// therefore holds only if the service reads the parameter on each call rather than keeping
		// the first value.
		billParameter("pm_xspurorderbill", "isenabledeleteline", true);
		Boolean deleting = call("PurChangeOrderBillService", "getIsEnableDeleteLine");
		billParameter("pm_xspurorderbill", "isenabledeleteline", false);

		assertEquals(List.of(true, false), List.of(deleting, call("PurChangeOrderBillService",
				"getIsEnableDeleteLine")));
	}

	/** The split results of the plan run. */
	private static DynamicObject[] splitResults(String planCalcNum) {
		// Loads every field of the split results whose plancalcnum equals the run number; an
		// unknown run gives an empty array.
		return BusinessDataServiceHelper.load("pm_splitresult", "*",
				new QFilter[] { new QFilter("plancalcnum", "=", planCalcNum) });
	}

	@Test
	void publishedPlanRowsBecomeSplitResultsOfThePurchaseOrganisationAndAreTakenBack() {
		DynamicObject planOrg = org();
		DynamicObject purOrg = org();
		// Relates the planning organisation (view "10") to the purchase organisation (view "02").
		// The published split result is expected to carry the purchase organisation found through
		// this relation.
		saved("bos_org_biz", "fromorg", planOrg, "fromviewtype", "10", "toorg", purOrg, "toviewtype", "02");
		String run = "MRP-" + DataStore.newId();
		Long master = DataStore.newId();
		// The run is expected to end with exactly two results, from the first two rows; the second
		// row has no planorgid and one entry. The third row's blank number keeps it out of the
		// run, and the fourth row's start date cannot be read as a date, so it adds nothing.
		List<Map<String, Object>> plan = List.of(
				map("plancalcnum", run, "startdate", "2024-06-01", "planorgid", planOrg.getPkValue(), "entry",
						List.of(map("masterid", master, "entryid", 71L, "qty", n("5")),
								map("masterid", master, "entryid", 72L, "qty", n("6")))),
				map("plancalcnum", run, "startdate", "2024-06-01", "entry", List.of(map("masterid", master,
						"entryid", 73L))),
				map("plancalcnum", " ", "startdate", "2024-06-01"), map("plancalcnum", run, "startdate", "June"));

		assertTrue((Boolean) call("PurForecastService", "forecastInit", plan));
		DynamicObject[] results = splitResults(run);
		assertEquals(2, results.length);
		// Load order does not fix which result is which, so the one holding two entries (71 and
		// 72) is taken as the published one.
		DynamicObject published = results[0].getDynamicObjectCollection("mrpentry").size() == 2 ? results[0]
				: results[1];
		DynamicObject row = line(published, "mrpentry", 0);
		assertEquals(List.of(purOrg.getPkValue(), "F", date("2024-06-01"), "A", master, 71L, purOrg.getPkValue()),
				List.of(Values.plain(published.get("org")), published.getString("splitstatus"),
						published.getDate("startdate"), row.getString("mrp_splitstatus"), row.get("mrp_material"),
						row.get("mrp_entryid"), Values.plain(row.get("mrp_purorg"))));

		// 72 and 73 were published and come back true, while 74 never was and comes back false.
		// Removing 73 empties the second result, so only the first is left, holding just entry 71.
		Map<Long, Boolean> cancelled = call("PurForecastService", "cancelPublish", run, List.of(72L, 73L, 74L));

		assertEquals(Map.of(72L, true, 73L, true, 74L, false), cancelled);
		assertEquals(1, splitResults(run).length);
		assertEquals(List.of(71L), splitResults(run)[0].getDynamicObjectCollection("mrpentry").stream()
				.map(kept -> kept.get("mrp_entryid")).collect(Collectors.toList()));
		// A blank run number gives an empty map and an empty plan gives false, not an error.
		assertEquals(Map.of(), call("PurForecastService", "cancelPublish", " ", List.of()));
		assertEquals(false, call("PurForecastService", "forecastInit", List.of()));
	}

	@Test
	void inventoryQueriesTakeNoExtensionsWhereNoPlugInIsListed() {
		JSONObject data = new JSONObject();
		data.put("qty", 3);

		// The first argument is null and no plug-in is listed, so each extension point falls back:
		// no filter, no extra fields, no effect after a row, and the data handed back equal to the
		// data passed in.
		QFilter filter = call("InvqueryService", "getExpandFilter", null, "billentry", 0, "invquery");
		List<?> fields = call("InvqueryService", "getExpandUpdateFields", null, "billentry", 0, "invquery");
		call("InvqueryService", "afterReturnRow", null, "billentry", 0, 1, "invquery");

		assertNull(filter);
		assertTrue(fields.isEmpty());
		assertEquals(data, call("InvqueryService", "dealReturnData", null, data));
	}

	@Test
	void gatheringPathsComeFromTheCollaborationApp() {
		DynamicObject reqOrg = org();
		DynamicObject center = org();
		DynamicObject special = org();
		Long material = DataStore.newId();
		// Two paths for the same requesting organisation: one with no material leading to center,
		// and one for the material leading to special.
		saved("pssc_reqgatherpath", "reqorg", reqOrg, "gatherorg", center);
		saved("pssc_reqgatherpath", "reqorg", reqOrg, "material", material, "gatherorg", special);
		// Row 1 names the material that has its own path and gets special. Row 2 names material 1,
		// which has none, and falls back to the organisation's general path, center.
		String both = "[{\"reqorg\":" + reqOrg.getPkValue() + ",\"material\":" + material + ",\"row\":1},"
				+ "{\"reqorg\":" + reqOrg.getPkValue() + ",\"material\":1,\"row\":2}]";

		JSONArray paths = JSON.parseArray(call("ReqGatherPathService", "queryReqGatherPath", both));
		// An organisation with no path is echoed back with its reqorg and no gatherorg.
		JSONObject none = JSON.parseObject(call("ReqGatherPathService", "singleQueryReqGatherPath",
				"{\"reqorg\":1}"));

		assertEquals(List.of(special.getPkValue(), center.getPkValue()), List.of(
				paths.getJSONObject(0).getLong("gatherorg"), paths.getJSONObject(1).getLong("gatherorg")));
		assertEquals(List.of(1L), List.of(none.getLong("reqorg")));
		assertNull(none.get("gatherorg"));
	}

	@Test
	void consolidationFormulasSumTheAuditedOrdersThatFit() {
		DynamicObject org = org();
		DynamicObject currency = saved("bd_currency", "number", "C-" + DataStore.newId());
		// Two audited (C) orders and one saved (A) order, all dated on the last day of the p1
		// range, so only the two audited orders count.
		for (String status : List.of("C", "C", "A")) {
			DynamicObject order = object("pm_purorderbill", "billstatus", status, "org", org, "biztime",
					date("2024-03-10"), "currency", currency, "settlecurrency", currency);
			// Expected qty 40 is 2 × baseqty 20, not qty. Expected amount 110 is 2 ×
			// curamountandtax 55, not amountandtax 50.
			row(order, "billentry", "qty", n("2"), "baseqty", n("20"), "amountandtax", n("50"),
					"curamountandtax", n("55"));
			save(order);
		}
		// Each parameter set lists its values in the order of formulaParamNames. p2 has another
		// selecttype, an April start and a blank end date and currency, and its answer is an empty
		// object.
		String param = "{\"commParam\":{\"formulaParamNames\":[\"selecttype\",\"org.number\",\"begindate\","
				+ "\"enddate\",\"currency\"]},\"param\":{\"p1\":[\"A\",\"" + org.getString("number") + "\","
				+ "\"2024-03-01\",\"2024-03-10\",\"" + currency.getPkValue() + "\"],\"p2\":[\"B\",\""
				+ org.getString("number") + "\",\"2024-04-01\",\"\",\"\"]}}";

		JSONObject qty = JSON.parseObject(call("Pm4BcmRptFormulaService", "dispatchCal", "PurOrderQty", param));
		JSONObject amount = JSON.parseObject(call("Pm4BcmRptFormulaService", "dispatchCal", "PurOrderAmount",
				param));

		assertEquals(List.of("40", "110"), List.of(qty.getJSONObject("p1").getBigDecimal("v").stripTrailingZeros()
				.toPlainString(), amount.getJSONObject("p1").getBigDecimal("v").stripTrailingZeros().toPlainString()));
		assertTrue(qty.getJSONObject("p2").isEmpty());
		// An empty formula name returns null rather than a JSON answer.
		assertNull(call("Pm4BcmRptFormulaService", "dispatchCal", "", param));
	}

	@Test
	void consolidationFormulasAreDefinedWithTheirCatalog() {
		JSONObject config = JSON.parseObject(call("Pm4BcmRptFormulaService", "getFormulaDef"));

		// The definitions come back in this order, and the first catalog is numbered "pm".
		assertEquals(List.of("PurOrderQty", "PurOrderAmount"), JSON.parseArray(config.getString("formula_def_list"))
				.stream().map(formula -> ((JSONObject) formula).getString("number")).collect(Collectors.toList()));
		assertEquals("pm", JSON.parseArray(config.getString("formula_catalog_list")).getJSONObject(0).getString("number"));
	}

	@Test
	void cancellingARefundIsRefusedWhereItWouldPayMoreThanThePrepaymentRow() {
		DynamicObject order = order(org());
		// The prepayment row already carries a joined payment amount of 280. A refund of -30 is
		// refused and one of -20 is allowed, so the limit set by the fixture order's row lies
		// between the two.
		line(order, "purbillentry_pay", 0).set("joinpayamount", n("280"));
		save(order);
		Map<String, Object> refund = map("sourceBillType", "pm_purorderbill", "paymentBizType", "202",
				"coreBillType", "pm_purorderbill", "coreBillId", order.getPkValue(), "coreBillEntryId",
				line(order, "purbillentry_pay", 0).getPkValue(), "refundAmt", n("-30"));
		Map<String, Object> smaller = map();
		smaller.putAll(refund);
		smaller.put("refundAmt", n("-20"));

		Map<String, String> refused = call("PurOrderFiValidateService", "verifyPayPrePayAmount", List.of(refund));
		Map<String, String> allowed = call("PurOrderFiValidateService", "verifyPayPrePayAmount", List.of(smaller));

		// Code "1" with a message means refused; code "0" with an empty message means allowed.
		assertEquals(List.of("1", "收款单关联的付款单反写采购订单数据异常：关联付款金额大于付款金额，不允许取消退款退票。"),
				List.of(refused.get("code"), refused.get("errorInfo")));
		assertEquals(List.of("0", ""), List.of(allowed.get("code"), allowed.get("errorInfo")));
	}

	@Test
	void anOrganisationKeepsItsPurchaseFunctionWhileItHasPurchaseData() {
		DynamicObject free = org();
		DynamicObject buying = org();
		saved("pm_purorderbill", "org", buying);

		// For view "02", an organisation with no orders gets null, while one with a stored
		// purchase order gets the refusal text.
		assertNull(OrgFunctions.checkBizClear("02", (Long) free.getPkValue()));
		assertEquals("当前采购组织下已存在采购订单，不允许取消采购组织职能。",
				OrgFunctions.checkBizClear("02", (Long) buying.getPkValue()));
	}
}
