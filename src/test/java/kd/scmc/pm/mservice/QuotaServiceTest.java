/*
 * Checks quota calculation and quota scheme lookup under the two quota patterns, which are chosen
 * by the single row that pattern writes into t_pm_quotapattern. That row is database state shared
 * by every test, so each test sets its pattern first, and the pattern B test sets A back when it
 * ends. scheme and purchaseQuota store the quota data for each pattern, calculation and query
 * build the JSON requests, and shares turns an answer into supplier=quantity strings that can be
 * compared in order.
 */
package kd.scmc.pm.mservice;

import static kd.scmc.pm.HostFixture.date;
import static kd.scmc.pm.HostFixture.n;
import static kd.scmc.pm.HostFixture.object;
import static kd.scmc.pm.HostFixture.row;
import static kd.scmc.pm.HostFixture.save;
import static kd.scmc.pm.HostFixture.saved;
import static kd.scmc.pm.mservice.ServiceFixture.call;
import static kd.scmc.pm.mservice.ServiceFixture.org;
import static kd.scmc.pm.mservice.ServiceFixture.unit;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.DataStore;
import kd.scmc.pm.HostFixture;

/**
 * The quota services (QuotaService) that other apps call by name, in the two quota patterns: quota schemes assigned
 * to materials (A) and purchase quotas with the base module's quota calculation (B).
 */
class QuotaServiceTest {

	/** The base module's quota application scheme that the service asks in pattern B. */
	private static final long APP_SCHEME = 1685415896346223616L;

	/**
	 * The base module's application scheme is stored only when it is not already found. Its match
	 * keys are org, material and validdate.
	 */
	@BeforeAll
	static void boot() {
		HostFixture.boot();
		if (DataStore.find("msbd_quotascheme", APP_SCHEME) == null) {
			saved("msbd_quotascheme", "id", APP_SCHEME, "matchkeys", "org,material,validdate");
		}
	}

	private static void pattern(String pattern) {
		// Deleting before inserting leaves exactly one pattern row, so the service cannot see a
		// pattern left by an earlier test.
		DB.execute(new DBRoute("scm"), "delete from t_pm_quotapattern", null);
		DB.execute(new DBRoute("scm"), "insert into t_pm_quotapattern(fid,fquotapattern) values(?,?)",
				new Object[] { DataStore.newId(), pattern });
	}

	/** A material of a new master, counted in a base unit of no decimals. */
	private static DynamicObject material() {
		return HostFixture.material("MAT-" + DataStore.newId(), unit(0), unit(0), "1");
	}

	private static Object masterId(DynamicObject material) {
		return material.getDynamicObject("masterid").getPkValue();
	}

	/** A quota scheme (A) of the suppliers and rates for the material in the organisation, valid in 2024. */
	private static DynamicObject scheme(DynamicObject org, DynamicObject material, Object... suppliersAndRates) {
		// Status C is the audited state; a later test sets status A and gets no data back.
		DynamicObject scheme = object("pm_quota", "number", "QS-" + DataStore.newId(), "quotatype", "A", "enable",
				"1", "status", "C", "org", org);
		// Supplier rows sit under the one 2024 validity row. The varargs alternate supplier and
		// rate string, so an odd count would throw ArrayIndexOutOfBoundsException at i + 1.
		DynamicObject validity = row(scheme, "entryentity", "effectdate", date("2024-01-01"), "expirydate",
				date("2024-12-31"));
		for (int i = 0; i < suppliersAndRates.length; i += 2) {
			row(validity, "subentryentity", "supplier", suppliersAndRates[i], "quotarate",
					n((String) suppliersAndRates[i + 1]), "supplyrank", 1);
		}
		save(scheme);
		// The assignment links the scheme to the material in the organisation. Without it the
		// lookup answers with the no-assignment message checked in the last test.
		saved("pm_quotaassign", "org", org, "quota", scheme, "material", material);
		return scheme;
	}

	/** A purchase quota (B) of the organisation giving the suppliers the rates of the material in 2024. */
	private static DynamicObject purchaseQuota(DynamicObject org, DynamicObject material,
			Object... suppliersAndRates) {
		// Each supplier gets its own row, with material master, rate, supply rank 2 and 2024
		// validity. The rank comes back as priorityLevel.
		DynamicObject quota = object("pm_purquota", "number", "PQ-" + DataStore.newId(), "org", org, "enable", "1",
				"status", "C");
		for (int i = 0; i < suppliersAndRates.length; i += 2) {
			row(quota, "entryentity", "materialmasterid", material.getDynamicObject("masterid"), "supplier",
					suppliersAndRates[i], "quotarate", n((String) suppliersAndRates[i + 1]), "supplyrank", 2,
					"effectdate", date("2024-01-01"), "expirydate", date("2024-12-31"));
		}
		return save(quota);
	}

	private static String calculation(DynamicObject org, DynamicObject material, String qty) {
		// The source ids 7 and 8 are fixed; materialId is the material's master id; surplusBaseQty
		// is the quantity to split. The 2024-06-01 date lies inside every validity period built
		// here.
		return "{\"purchaseOrgId\":" + org.getPkValue() + ",\"bizDate\":\"2024-06-01\",\"billentry\":[{"
				+ "\"srcBillId\":7,\"srcBillEntryId\":8,\"materialId\":" + masterId(material) + ",\"surplusBaseQty\":"
				+ qty + "}]}";
	}

	private static String query(DynamicObject org, DynamicObject material, String day) {
		return "{\"purchaseOrgId\":" + org.getPkValue() + ",\"materialId\":" + masterId(material) + ",\"bizDate\":\""
				+ day + "\",\"srcBillId\":7,\"srcBillEntryId\":8}";
	}

	private static JSONObject answer(String method, String param) {
		return JSON.parseObject(call("QuotaService", method, param));
	}

	/** Each line's supplier and quantity, as supplier=quantity. */
	private static List<String> shares(JSONObject answer, String qtyField) {
		JSONArray lines = answer.getJSONArray("data");
		// Keeps the order of the answer's data, and strips trailing zeros so that 15.00 compares
		// as "15".
		return lines.stream().map(line -> ((JSONObject) line).get("supplierId") + "="
				+ ((JSONObject) line).getBigDecimal(qtyField).stripTrailingZeros().toPlainString())
				.collect(Collectors.toList());
	}

	@Test
	void quotaSchemesSplitTheQuantityByTheirRates() {
		pattern("A");
		DynamicObject org = org();
		DynamicObject material = material();
		DynamicObject north = saved("bd_supplier");
		DynamicObject south = saved("bd_supplier");
		// Rates 60/40 of 25 give 15 and 10.
		scheme(org, material, north, "60", south, "40");

		JSONObject answer = answer("invokeQuotaCalculateService", calculation(org, material, "25"));

		assertEquals(List.of(north.getPkValue() + "=15", south.getPkValue() + "=10"),
				shares(answer, "alloctBaseQty"));
		assertEquals("A", answer.getJSONArray("data").getJSONObject(0).getString("quotaPattern"));
	}

	@Test
	void purchaseQuotasSplitTheQuantityThroughTheBaseModule() {
		pattern("B");
		DynamicObject org = org();
		DynamicObject material = material();
		DynamicObject north = saved("bd_supplier");
		DynamicObject south = saved("bd_supplier");
		// Rates 30/70 of 10 give 3 and 7.
		DynamicObject quota = purchaseQuota(org, material, north, "30", south, "70");

		JSONObject answer = answer("invokeQuotaCalculateService", calculation(org, material, "10"));
		JSONObject schemes = answer("invokeQuotaSchemaService", query(org, material, "2024-06-01"));

		assertEquals(List.of(north.getPkValue() + "=3", south.getPkValue() + "=7"), shares(answer, "alloctBaseQty"));
		assertEquals(List.of(quota.getPkValue(), "B"), List.of(answer.getJSONArray("data").getJSONObject(0)
				.getLong("quotaId"), answer.getJSONArray("data").getJSONObject(0).getString("quotaPattern")));
		// The scheme lookup returns the purchase quota's rates, its number and priority level 2,
		// taken from supply rank 2.
		assertEquals(List.of(north.getPkValue() + "=30", south.getPkValue() + "=70"), shares(schemes, "quotarate"));
		assertEquals(List.of(quota.getString("number"), 2), List.of(schemes.getJSONArray("data").getJSONObject(0)
				.getString("number"), schemes.getJSONArray("data").getJSONObject(0).getIntValue("priorityLevel")));
		// Puts back pattern A so that later tests start from the same shared state.
		pattern("A");
	}

	@Test
	void aQuarterlyDynamicRatioCountsWhatWasOrderedSinceTheStartOfTheDatesQuarter() {
		pattern("A");
		DynamicObject org = org();
		DynamicObject material = material();
		DynamicObject north = saved("bd_supplier");
		DynamicObject south = saved("bd_supplier");
		// The quarter index runs from 0 to 3. For example, month 8 gives (8 − 1) / 3 = 2, so the
		// quarter starts on the first day of month 7.
		LocalDate day = LocalDate.now().minusMonths(6);
		int quarter = (day.getMonthValue() - 1) / 3;
		String quarterStart = day.withMonth(quarter * 3 + 1).withDayOfMonth(1).toString();
		DynamicObject scheme = scheme(org, material, north, "50", south, "50");
		// Type C with cycle D is the dynamic ratio. Only the season start field for this quarter
		// is set. The expiry is pushed to 2099 so that the validity row still covers the shifted
		// date.
		scheme.set("quotatype", "C");
		scheme.set("calculatecycle", "D");
		scheme.set(List.of("startseasonone", "startseasontwo", "startseasonthree", "startseasonfour").get(quarter),
				date(quarterStart));
		scheme.getDynamicObjectCollection("entryentity").get(0).set("expirydate", date("2099-12-31"));
		save(scheme);
		// North has already been ordered 60 base units of the material on the quarter's first day.
		DynamicObject ordered = object("pm_purorderbill", "org", org, "supplier", north, "biztime", date(quarterStart));
		row(ordered, "billentry", "material", material, "baseqty", n("60"));
		save(ordered);

		// The request date is swapped for the shifted day, so the order falls within its quarter.
		JSONObject answer = answer("invokeQuotaCalculateService",
				calculation(org, material, "120").replace("2024-06-01", day.toString()));

		// At 50/50, 60 already ordered plus 120 asked makes 180, so each supplier's share is 90.
		// North needs 90 − 60 = 30 more and south gets 90.
		assertEquals(List.of(north.getPkValue() + "=30", south.getPkValue() + "=90"), shares(answer, "alloctBaseQty"));
	}

	@Test
	void theSchemeOfAMaterialGivesItsSuppliersOnTheDay() {
		pattern("A");
		DynamicObject org = org();
		DynamicObject material = material();
		DynamicObject supplier = saved("bd_supplier");
		DynamicObject scheme = scheme(org, material, supplier, "100");

		// The same scheme is looked up on a valid day, on a day after its expiry, and again after
		// it is set back to status A.
		JSONObject valid = answer("invokeQuotaSchemaService", query(org, material, "2024-06-01"));
		JSONObject expired = answer("invokeQuotaSchemaService", query(org, material, "2025-01-01"));
		scheme.set("status", "A");
		save(scheme);
		JSONObject unaudited = answer("invokeQuotaSchemaService", query(org, material, "2024-06-01"));

		assertEquals(List.of(supplier.getPkValue() + "=100"), shares(valid, "quotarate"));
		assertEquals(scheme.getString("number"), valid.getJSONArray("data").getJSONObject(0).getString("number"));
		// Both the expired and the unaudited lookups report success with an empty data list, not a
		// failure.
		assertEquals(List.of(true, 0, true, 0), List.of(expired.getBooleanValue("success"),
				expired.getJSONArray("data").size(), unaudited.getBooleanValue("success"),
				unaudited.getJSONArray("data").size()));
	}

	@Test
	void requestsThatCannotBeReadOrMatchNothingFail() {
		pattern("A");
		// Four refusals: text that is not JSON, an empty billentry list, a date not in yyyy-MM-dd
		// form, and a fresh organisation and material with no quota assignment.
		JSONObject notJson = answer("invokeQuotaCalculateService", "rows");
		JSONObject noRows = answer("invokeQuotaCalculateService",
				"{\"purchaseOrgId\":1,\"bizDate\":\"2024-06-01\",\"billentry\":[]}");
		JSONObject badDate = answer("invokeQuotaSchemaService", query(org(), material(), "June"));
		JSONObject unassigned = answer("invokeQuotaSchemaService", query(org(), material(), "2024-06-01"));

		assertFalse(notJson.getBooleanValue("success"));
		assertEquals("传递的请求参数的JSON数据，不符合接口要求。", notJson.getString("message"));
		assertEquals("请求参数不完整，存在为空的必填参数。", noRows.getString("message"));
		assertEquals("业务日期的格式应为yyyy-MM-dd。", badDate.getString("message"));
		assertEquals("组织与物料下无配额分配，请核实。", unassigned.getString("message"));
	}
}
