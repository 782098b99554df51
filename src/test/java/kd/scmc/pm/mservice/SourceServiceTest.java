/*
 * Checks the source list services and the purchase batch control through by-name calls. The tests
 * store audited source lists directly, add or change them in batches, then read them back through
 * the lookup services or DataStore. The materials here share one id between master and purchase
 * information, so a single id can fill both the material and master fields of a request. field
 * reads a single key from every data item of a JSON answer, and added builds the header maps for
 * batch requests.
 */
package kd.scmc.pm.mservice;

import static kd.scmc.pm.HostFixture.date;
import static kd.scmc.pm.HostFixture.n;
import static kd.scmc.pm.HostFixture.object;
import static kd.scmc.pm.HostFixture.row;
import static kd.scmc.pm.HostFixture.save;
import static kd.scmc.pm.HostFixture.saved;
import static kd.scmc.pm.mservice.ServiceFixture.call;
import static kd.scmc.pm.mservice.ServiceFixture.line;
import static kd.scmc.pm.mservice.ServiceFixture.org;
import static kd.scmc.pm.mservice.ServiceFixture.reload;
import static kd.scmc.pm.mservice.ServiceFixture.unit;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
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
import kd.scmc.pm.HostFixture;

/**
 * The source list services (SourceService) and the purchase batch control (PurBatchControlServiceImpl) that other apps
 * call by name.
 */
class SourceServiceTest {

	@BeforeAll
	static void boot() {
		HostFixture.boot();
	}

	/** A material whose purchase information shares its master's id, as the services take one for the other. */
	private static DynamicObject material() {
		// The purchase information record and its master share one id. Its packing quantity of 6
		// is what batch control returns for a material that has no source list.
		long id = DataStore.newId();
		DynamicObject master = saved("bd_material", "id", id, "number", "MAT-" + id);
		return saved("bd_materialpurchaseinfo", "id", id, "masterid", master, "maxbillbaseqty", n("90"),
				"minbillbaseqty", n("3"), "packingbaseqty", n("6"));
	}

	/** An audited source list of the supplier in the organisation, its rows valid in 2024, taken from a source (B). */
	private static DynamicObject sourceList(DynamicObject org, DynamicObject supplier, DynamicObject... materials) {
		// Every row has a packing base quantity of 100, which batch control reports for listed
		// materials, and a package batch quantity of 10, which the source service returns.
		DynamicObject list = object("pm_sourcelist", "number", "SL-" + DataStore.newId(), "org", org, "supplier",
				supplier, "enable", "1", "status", "C");
		for (DynamicObject material : materials) {
			row(list, "entryentity", "type", "A", "material", material, "materialmasterid",
					material.getDynamicObject("masterid"), "effectdate", date("2024-01-01"), "expirydate",
					date("2024-12-31"), "frozenstatus", "A", "srctype", "B", "isvmi", true, "purchaseunit", unit(0),
					"maxbillqty", n("50"), "minbillqty", n("5"), "packagebatchqty", n("10"), "maxbillbaseqty",
					n("500"), "minbillbaseqty", n("50"), "packingbaseqty", n("100"));
		}
		return save(list);
	}

	private static String rows(DynamicObject org, DynamicObject supplier, DynamicObject... materials) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < materials.length; i++) {
			// Entry ids 1, 2, … keep the rows apart, and every row asks about 2024-06-01.
			rows.add("{\"srcBillId\":1,\"srcBillEntryId\":" + (i + 1) + ",\"materialId\":" + materials[i].getPkValue()
					+ ",\"bizDate\":\"2024-06-01\"}");
		}
		return "{\"purchaseOrgId\":" + org.getPkValue() + ",\"supplierId\":" + supplier.getPkValue()
				+ ",\"billentry\":[" + String.join(",", rows) + "]}";
	}

	private static JSONObject answer(String method, Object param) {
		return JSON.parseObject(call("SourceService", method, param));
	}

	/** The supplier service's request for the materials in the organisation on the day. */
	private static String suppliersAsked(DynamicObject org, String bizDate, DynamicObject... materials) {
		return "{\"purchaseOrgId\":" + org.getPkValue() + ",\"bizDate\":\"" + bizDate + "\",\"materialIds\":["
				+ Arrays.stream(materials).map(material -> String.valueOf(material.getPkValue()))
						.collect(Collectors.joining(",")) + "]}";
	}

	private static List<Object> field(JSONObject answer, String field) {
		JSONArray data = answer.getJSONArray("data");
		// fastjson reads small whole numbers as Integer. Converting them to Long lets them equal
		// the Long ids, since Long.equals(Integer) is false.
		return data.stream().map(item -> ((JSONObject) item).get(field))
				.map(value -> value instanceof Integer ? Long.valueOf((Integer) value) : value)
				.collect(Collectors.toList());
	}

	@Test
	void theSourceListsOfASuppliersRowsAreGivenAndControlled() {
		DynamicObject org = org();
		DynamicObject supplier = saved("bd_supplier");
		DynamicObject listed = material();
		DynamicObject unlisted = material();
		DynamicObject list = sourceList(org, supplier, listed);

		JSONObject sources = answer("invokeSourceService", rows(org, supplier, listed, unlisted));
		JSONObject control = answer("invokeSourceControl", rows(org, supplier, listed, unlisted));

		// Only the listed material yields a source list, so number has one item. existSource still
		// has one item per row, in request order.
		assertEquals(List.of(list.getString("number")), field(sources, "number"));
		assertEquals(List.of(true, 0), List.of(field(sources, "isVmi").get(0),
				n("10").compareTo(sources.getJSONArray("data").getJSONObject(0).getBigDecimal("packagebatchqty"))));
		assertEquals(List.of(true, false), field(control, "existSource"));
	}

	@Test
	void theSuppliersOfMaterialsAreThoseOfTheirValidSourceLists() {
		DynamicObject org = org();
		DynamicObject supplier = saved("bd_supplier");
		DynamicObject listed = material();
		DynamicObject unlisted = material();
		sourceList(org, supplier, listed);
		String asked = suppliersAsked(org, "2024-06-01", listed, unlisted);
		String expired = asked.replace("2024-06-01", "2025-06-01");

		// The unlisted material comes back with supplier id 0. On 2025-06-01 both rows have
		// expired, and the call answers with a message instead.
		assertEquals(List.of(supplier.getPkValue(), 0L), field(answer("invokeSourceSupplier", asked), "supplierId"));
		assertEquals("物料无相应供应商数据。", answer("invokeSourceSupplier", expired).get("message"));
	}

	@Test
	void sourceListsAreAddedForEachSupplierOnceInABatch() {
		DynamicObject org = org();
		DynamicObject supplier = saved("bd_supplier");
		DynamicObject material = material();
		// Two headers with the same organisation, supplier and material. The second header's row,
		// entry 21, is reported as a duplicate.
		List<Map<String, Object>> batch = new ArrayList<>(List.of(added(1L, org, supplier, material, 11L),
				added(2L, org, supplier, material, 21L)));

		JSONObject answer = answer("batchAddSourceList", batch);

		assertEquals(List.of(true, "接口调用成功。"), List.of(answer.get("success"), answer.get("message")));
		Map<Object, Object> reasons = new HashMap<>();
		answer.getJSONArray("data").forEach(item -> reasons.put(((JSONObject) item).get("entryid"),
				((JSONObject) item).get("reason")));
		// The keys are Integer because fastjson parses 11 and 21 that way, which matches the int
		// keys of Map.of.
		assertEquals(Map.of(11, "", 21, "本批次请求参数与该条数据重复。"), reasons);
		// Finds a source list of this organisation, then loads it by id. Status C, srctype B and
		// an effective date equal to the header's modifytime are expected.
		DynamicObject stored = DataStore.find("pm_sourcelist", DataStore.find("pm_sourcelist",
				list -> list.get("org") instanceof DynamicObject && org.getPkValue().equals(
						((DynamicObject) list.get("org")).getPkValue())).get(0).getPkValue());
		assertEquals(List.of("C", "B", date("2024-03-01")), List.of(stored.getString("status"),
				line(stored, "entryentity", 0).getString("srctype"),
				line(stored, "entryentity", 0).getDate("effectdate")));
	}

	@Test
	void sourceListsAddedInABatchGiveTheSuppliersOfTheirMaterials() {
		DynamicObject org = org();
		DynamicObject first = saved("bd_supplier");
		DynamicObject second = saved("bd_supplier");
		DynamicObject one = material();
		DynamicObject other = material();
		// The batch's effective date of 2024-03-01 is before the 2024-06-01 query, so each
		// material returns the supplier of its own header.
		call("SourceService", "batchAddSourceList", new ArrayList<>(List.of(added(3L, org, first, one, 31L),
				added(4L, org, second, other, 41L))));
		String asked = suppliersAsked(org, "2024-06-01", one, other);

		assertEquals(List.of(first.getPkValue(), second.getPkValue()),
				field(answer("invokeSourceSupplier", asked), "supplierId"));
	}

	@Test
	void aHeaderWithARepeatedRowKeepsItsOtherRowsAndEachHeaderItsOwnList() {
		DynamicObject org = org();
		DynamicObject supplier = saved("bd_supplier");
		DynamicObject one = material();
		DynamicObject other = material();
		// Header 7 repeats header 6's organisation, supplier and material in entry 71, and adds
		// entry 72 for another material with no expiry date given.
		Map<String, Object> repeating = added(7L, org, supplier, one, 71L);
		Map<String, Object> fromMay = new HashMap<>(Map.of("type", "A", "entryid", 72L, "material",
				other.getPkValue(), "effectdate", date("2024-05-01")));
		// The header is a HashMap, so its row list can be replaced with the repeated row plus the
		// extra one.
		repeating.put("entryentity", List.of(((List<?>) repeating.get("entryentity")).get(0), fromMay));

		// Header 8 uses the same material with a new supplier, so it is not a duplicate.
		JSONObject answer = answer("batchAddSourceList", new ArrayList<>(List.of(added(6L, org, supplier, one, 61L),
				repeating, added(8L, org, saved("bd_supplier"), one, 81L))));

		Map<Object, Object> reasons = new HashMap<>();
		answer.getJSONArray("data").forEach(item -> reasons.put(((JSONObject) item).get("entryid"),
				((JSONObject) item).get("reason")));
		// Only 71 is refused. Three distinct numbers show that headers 6, 7 and 8 each stored
		// their own list, header 7 keeping entry 72.
		assertEquals(Map.of(61, "", 71, "本批次请求参数与该条数据重复。", 72, "", 81, ""), reasons);
		assertEquals(3, DataStore.find("pm_sourcelist", list -> list.get("org") instanceof DynamicObject
				&& org.getPkValue().equals(((DynamicObject) list.get("org")).getPkValue())).stream()
				.map(list -> list.getString("number")).filter(number -> number != null && !number.isEmpty())
				.distinct().count());
		String asked = suppliersAsked(org, "2030-06-01", other);
		// On 2030-06-01 the other material still gives the supplier, so the row without an expiry
		// date is still valid then.
		assertEquals(List.of(supplier.getPkValue()), field(answer("invokeSourceSupplier", asked), "supplierId"));
	}

	private static Map<String, Object> added(Long id, DynamicObject org, DynamicObject supplier,
			DynamicObject material, Long entryId) {
		// The header's modifytime of 2024-03-01 becomes the effective date of the rows it adds.
		Map<String, Object> row = new HashMap<>();
		row.put("type", "A");
		row.put("entryid", entryId);
		row.put("material", material.getPkValue());
		Map<String, Object> head = new HashMap<>();
		head.put("id", id);
		head.put("org", org.getPkValue());
		head.put("supplier", supplier.getPkValue());
		head.put("modifier", 1L);
		head.put("modifytime", date("2024-03-01"));
		head.put("entryentity", List.of(row));
		return head;
	}

	@Test
	void rowsTakenFromASourceExpireWhenItChanges() {
		DynamicObject org = org();
		DynamicObject supplier = saved("bd_supplier");
		DynamicObject first = material();
		DynamicObject second = material();
		DynamicObject list = sourceList(org, supplier, first, second);
		// A change for the first material with modifytime 2024-08-01 and a new entry id.
		Map<String, Object> change = added(5L, org, supplier, first, 51L);
		change.put("modifytime", date("2024-08-01"));
		((List<Map<String, Object>>) change.get("entryentity")).get(0).put("entryid", 52L);

		JSONObject answer = answer("batchUpdateSourceList", List.of(change));

		assertTrue(answer.getBooleanValue("success"));
		DynamicObject stored = reload(list);
		// The first material's row expires on the change's modifytime; the second row keeps
		// 2024-12-31.
		assertEquals(List.of(date("2024-08-01"), date("2024-12-31")), List.of(
				line(stored, "entryentity", 0).getDate("expirydate"),
				line(stored, "entryentity", 1).getDate("expirydate")));
	}

	@Test
	void rowsAreFrozenAndTheirValidityMovedByTheirIds() {
		DynamicObject list = sourceList(org(), saved("bd_supplier"), material());
		Long rowId = (Long) line(list, "entryentity", 0).getPkValue();
		// A HashMap, because effectdate and expirydate are added to it later; Map.of would throw
		// UnsupportedOperationException.
		Map<String, Object> expire = new HashMap<>(Map.of("id", 9L, "modifier", 1L, "modifytime", date("2024-07-01")));

		List<Map<String, Object>> expired = call("SourceService", "expirationSourceList",
				new HashMap<>(Map.of(rowId, expire)));
		// Expiring freezes the row (status B). The second call leaves its 2024 dates unchanged.
		// The validity update then unfreezes it (A) and moves its expiry to 2025-12-31.
		String frozen = line(reload(list), "entryentity", 0).getString("frozenstatus");
		call("SourceService", "expirationSourceList", new HashMap<>(Map.of(rowId, expire)));
		DynamicObject expiredAgain = line(reload(list), "entryentity", 0);
		assertEquals(date("2024-01-01"), expiredAgain.getDate("effectdate"));
		assertEquals(date("2024-12-31"), expiredAgain.getDate("expirydate"));
		expire.put("effectdate", date("2025-01-01"));
		expire.put("expirydate", date("2025-12-31"));
		call("SourceService", "updateSourceListTermOfValidity", new HashMap<>(Map.of(rowId, expire)));

		// The result echoes the row id as sourcelistentryid and the request's id 9.
		assertEquals(List.of(true, rowId, 9L, "B"), List.of(expired.get(0).get("success"),
				expired.get(0).get("sourcelistentryid"), expired.get(0).get("id"), frozen));
		DynamicObject row = line(reload(list), "entryentity", 0);
		assertEquals(List.of("A", date("2025-12-31")), List.of(row.getString("frozenstatus"),
				row.getDate("expirydate")));
	}

	@Test
	void requestsMissingWhatTheyNeedAreRefused() {
		Map<String, Object> noModifier = new HashMap<>(Map.of("id", 9L, "modifytime", date("2024-07-01")));
		Map<String, Object> unknown = new HashMap<>(Map.of("id", 8L, "modifier", 1L, "modifytime",
				date("2024-07-01")));
		// One request lacks a modifier and the other names a row id that does not exist. The
		// reasons are sorted because HashMap order is unspecified.
		Map<Long, Map<String, Object>> rows = new HashMap<>(Map.of(1L, noModifier, DataStore.newId(), unknown));

		List<Map<String, Object>> refused = call("SourceService", "expirationSourceList", rows);
		Map<String, Object> noMaterial = added(1L, org(), saved("bd_supplier"), material(), 11L);
		((List<Map<String, Object>>) noMaterial.get("entryentity")).get(0).remove("material");

		assertEquals(List.of("同步货源参数错误，修改人、修改时间不能为空。", "未找到已审核可用的货源清单。"),
				refused.stream().map(row -> row.get("reason")).sorted().collect(Collectors.toList()));
		assertEquals("货源清单“物料”不能为空。", answer("batchAddSourceList", List.of(noMaterial)).get("message"));
		assertEquals("新增货源清单请求参数不能为空。", answer("batchUpdateSourceList", List.of()).get("message"));
		// A control request with only the organisation is incomplete.
		assertEquals("请求参数不完整，存在为空的必填参数。", answer("invokeSourceControl", "{\"purchaseOrgId\":1}")
				.get("message"));
	}

	@Test
	void batchControlTakesTheSourceListOrTheMaterialsPurchaseInformation() {
		DynamicObject org = org();
		DynamicObject supplier = saved("bd_supplier");
		DynamicObject listed = material();
		DynamicObject unlisted = material();
		sourceList(org, supplier, listed);
		List<Map<String, Object>> rows = new ArrayList<>();
		for (DynamicObject material : List.of(listed, unlisted)) {
			// materialmaster takes the same id as material because the fixture materials share
			// ids.
			rows.add(new HashMap<>(Map.of("material", material.getPkValue(), "materialmaster", material.getPkValue(),
					"materialgroup", 0L, "supplier", supplier.getPkValue())));
		}
		Map<String, Object> param = Map.of("org", org.getPkValue(), "biztime", "2024-06-01", "entry", rows);

		// The second map has no entry rows, and the size of 2 shows it adds no results.
		List<Map<String, Object>> control = call("PurBatchControlServiceImpl", "queryPurBatchControl",
				List.of(param, Map.of("org", org.getPkValue())));

		assertEquals(2, control.size());
		Map<Object, BigDecimal> packing = new HashMap<>();
		control.forEach(row -> packing.put(row.get("material"), (BigDecimal) row.get("packingbaseqty")));
		// 100 comes from the listed material's source list row; 6 comes from the unlisted
		// material's purchase information.
		assertEquals(0, n("100").compareTo(packing.get(listed.getPkValue())));
		assertEquals(0, n("6").compareTo(packing.get(unlisted.getPkValue())));
	}
}
