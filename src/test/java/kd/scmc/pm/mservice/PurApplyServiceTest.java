/*
 * Calls the requisition service and the mobile requisition service by name after one host boot,
 * building stored requisitions with one billentry row through the requisition helper. Query cases
 * check the answer maps and refusal messages, while update cases reload the stored bill to see
 * what was written. The mobile cases pass the same in-memory bill through several mobile calls in
 * turn; each call fills or recomputes fields that the next call relies on, and the case then reads
 * the bill's fields directly. The local call overloads fix the service name or the answer type, so
 * results can be read without casts.
 */
package kd.scmc.pm.mservice;

import static kd.scmc.pm.HostFixture.material;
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
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.LongStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.scmc.pm.HostFixture;

/**
 * The purchase requisition service (PurApplyService) that other apps call by name, and the entity service of the
 * mobile requisition (mobile.PurApplyService).
 */
class PurApplyServiceTest {

	@BeforeAll
	static void boot() {
		HostFixture.boot();
	}

	/** A stored requisition of the status with a row of the quantities. */
	private static DynamicObject requisition(String status, String qty, String joinQty) {
		// Changestatus "A" is the unchanged state; the change-status case sets "B" on one bill to
		// mark it as being changed.
		DynamicObject bill = object("pm_purapplybill", "billstatus", status, "changestatus", "A");
		row(bill, "billentry", "qty", n(qty), "joinqty", n(joinQty));
		return save(bill);
	}

	private static Long rowId(DynamicObject bill) {
		// The id of the bill's first billentry row, which the services take as the row key.
		return (Long) line(bill, "billentry", 0).getPkValue();
	}

	@Test
	void rowQuantitiesAreReadByTheirIds() {
		DynamicObject bill = requisition("C", "8", "3");

		// The same row id is passed twice yet yields one row, so duplicate ids are collapsed.
		Map<String, Object> answer = call("PurApplyService", "getQtyAndJoinQtyByEntryId",
				List.of(rowId(bill), rowId(bill)));

		assertEquals(true, answer.get("success"));
		List<Map<String, Object>> rows = (List<Map<String, Object>>) answer.get("data");
		assertEquals(1, rows.size());
		// Quantities are compared with compareTo, so the check holds whatever scale the service
		// returns.
		assertEquals(List.of(rowId(bill), 0, 0), List.of(rows.get(0).get("entryid"),
				n("8").compareTo((BigDecimal) rows.get(0).get("qty")),
				n("3").compareTo((BigDecimal) rows.get(0).get("joinqty"))));
	}

	@Test
	void noRowsTooManyRowsAndUnknownRowsAreRefused() {
		// range(1, 1002) gives 1001 ids, which the service refuses as too many.
		List<Long> tooMany = LongStream.range(1, 1002).boxed().collect(Collectors.toList());

		assertEquals("查询申请单分录ID为空。", call("PurApplyService", "getQtyAndJoinQtyByEntryId",
				List.of()).get("message"));
		assertEquals("超过最大查询数量。", call("PurApplyService", "getQtyAndJoinQtyByEntryId",
				tooMany).get("message"));
		assertEquals("未查到对应的采购申请单行。", call("PurApplyService", "getQtyAndJoinQtyByEntryId",
				List.of(DataStore.newId())).get("message"));
	}

	/**
	 * Narrows the generic answer to a map so that .get("message") can be read directly.
	 */
	private static Map<String, Object> call(String service, String method, Object arg) {
		return ServiceFixture.call(service, method, arg);
	}

	@Test
	void requisitionsOfOtherAppsGetTheirAmounts() {
		DynamicObject bill = object("pm_purapplybill", "istax", true);
		// istax is true, so priceandtax is the tax-included price: 3 × 10 at a zero tax rate gives
		// totalallamount 30.
		row(bill, "billentry", "qty", n("3"), "priceandtax", n("10"), "taxrate", n("0"));

		List<DynamicObject> bills = ServiceFixture.call("PurApplyService", "batchSetPRDefValue", List.of(bill));

		assertEquals(0, n("30").compareTo(bills.get(0).getBigDecimal("totalallamount")));
	}

	@Test
	void theOperatorWhoBuysAMaterialIsFoundByItsId() {
		DynamicObject org = org();
		// A purchase group (type CGZ) created by the organisation and enabled, a valid operator in
		// it, and a data-control record that links the material master to that operator.
		DynamicObject group = saved("bd_operatorgroup", "createorg", org, "operatorgrouptype", "CGZ", "enable", "1");
		DynamicObject operator = saved("bd_operator", "operatorgrpid", group, "opergrptype", "CGZ", "invalid", false);
		Long masterId = DataStore.newId();
		saved("msbd_datactrl", "material", masterId, "operator", operator.getPkValue());

		// getMaterialFitOperatorNew takes and keys by Long ids and getMaterialFitOperator by their
		// text; both must give the same operator and group for the material.
		Map<Long, Map<String, Object>> byId = ServiceFixture.call("PurApplyService", "getMaterialFitOperatorNew",
				org.getPkValue(), Set.of(masterId));
		Map<String, Map<String, Object>> byText = ServiceFixture.call("PurApplyService", "getMaterialFitOperator",
				org.getPkValue(), Set.of(String.valueOf(masterId)));

		assertEquals(Map.of("operator", operator.getPkValue(), "operatorgroup", group.getPkValue()),
				byId.get(masterId));
		assertEquals(byId.get(masterId), byText.get(String.valueOf(masterId)));
	}

	@Test
	void operatorsGroupsAndPurchaseMethodsAreSetOnAuditedRows() {
		DynamicObject group = saved("bd_operatorgroup");
		DynamicObject operator = saved("bd_operator", "operatorgrpid", group.getPkValue(), "opergrptype", "CGZ",
				"invalid", false);
		DynamicObject bill = requisition("C", "1", "0");
		Map<Long, Map<String, Object>> params = new HashMap<>();
		// The map is keyed by row id, and each value names the bill id with the new operator,
		// group and purchase method.
		params.put(rowId(bill), update(bill, operator.getPkValue(), group.getPkValue(), "mall"));

		List<Map<String, Object>> result = ServiceFixture.call("PurApplyService", "updateOperatorAndGroup", params);

		assertEquals(List.of(true, rowId(bill)), List.of(result.get(0).get("success"),
				result.get(0).get("purapplybillentryid")));
		// Reloads the bill so the check reads what was stored, not the in-memory bill.
		DynamicObject row = line(reload(bill), "billentry", 0);
		assertEquals(List.of(operator.getPkValue(), group.getPkValue(), "mall"),
				List.of(row.getDynamicObject("entryoperator").getPkValue(),
						row.getDynamicObject("entryoperatorgroup").getPkValue(), row.get("purmethod")));
	}

	private static Map<String, Object> update(DynamicObject bill, Object operator, Object group, String method) {
		Map<String, Object> value = new HashMap<>();
		value.put("id", bill.getPkValue());
		value.put("entryoperator", operator);
		value.put("entryoperatorgroup", group);
		value.put("purmethod", method);
		return value;
	}

	@Test
	void wrongMethodsOperatorsOutOfTheirGroupAndUnauditedRowsAreRefused() {
		DynamicObject group = saved("bd_operatorgroup");
		DynamicObject operator = saved("bd_operator", "operatorgrpid", group.getPkValue(), "opergrptype", "CGZ",
				"invalid", false);
		DynamicObject bill = requisition("C", "1", "0");
		DynamicObject saved = requisition("A", "1", "0");

		DynamicObject other = saved("bd_operatorgroup");
		Map<Long, Map<String, Object>> outOfGroup = new HashMap<>();
		// The second entry uses an unknown row id with no operator. The final assertion repeats
		// the out-of-group case on its own.
		outOfGroup.put(rowId(bill), update(bill, operator.getPkValue(), other.getPkValue(), null));
		outOfGroup.put(DataStore.newId(), update(bill, null, group.getPkValue(), null));

		List<Object> reasons = new ArrayList<>();
		// Method "phone" is refused, whereas "mall" was accepted in the case above.
		reasons.add(call(new HashMap<>(Map.of(rowId(bill), update(bill, null, null, "phone")))).get(0).get("reason"));
		reasons.add(call(outOfGroup).get(0).get("reason"));
		// The saved (A) bill is not audited, so its row is refused and its purmethod stays null.
		reasons.add(call(new HashMap<>(Map.of(rowId(saved), update(saved, null, null, "order")))).get(0)
				.get("reason"));

		assertEquals(List.of("采购方式不符合条件，请修改。", "采购员不在采购组之中，请修改。", "采购申请单行ID不存在或不是已审核状态。"),
				reasons);
		assertNull(line(reload(saved), "billentry", 0).get("purmethod"));
		assertEquals("采购员不在采购组之中，请修改。", call(new HashMap<>(Map.of(rowId(bill),
				update(bill, operator.getPkValue(), other.getPkValue(), null)))).get(0).get("reason"));
	}

	private static List<Map<String, Object>> call(Map<Long, Map<String, Object>> params) {
		return ServiceFixture.call("PurApplyService", "updateOperatorAndGroup", params);
	}

	@Test
	void requisitionsBeingChangedAreNamed() {
		DynamicObject changing = requisition("C", "1", "0");
		// Changestatus B marks a bill that is being changed. Only such bills appear in the answer;
		// unchanged ones are left out rather than mapped to false.
		changing.set("changestatus", "B");
		save(changing);
		DynamicObject unchanged = requisition("C", "1", "0");

		Map<Long, Boolean> status = ServiceFixture.call("PurApplyService", "getPurApplyChangeStatus",
				Set.of(changing.getPkValue(), unchanged.getPkValue()));

		assertEquals(Map.of(changing.getPkValue(), true), status);
	}

	@Test
	void theMobileRequisitionIsFilledAsItsFieldsChange() {
		DynamicObject org = org();
		DynamicObject currency = saved("bd_currency", "amtprecision", 2);
		// The organisation's base currency is expected to become the new bill's currency.
		org.set("basecurrency", currency);
		save(org);
		long user = HostFixture.newUser();
		DynamicObject dept = org();
		// The user record stored for the new user id points to dept, which the bill is expected to
		// take as its department.
		saved("bos_user", "id", user, "org", dept);
		// A default, audited bill type of the requisition form is linked through the bill type
		// parameter to a default business type whose default row type is lineType. The new bill
		// and its row are expected to get these.
		DynamicObject billType = saved("bos_billtype", "billformid", "pm_purapplybill", "isdefault", "1",
				"status", "C");
		DynamicObject lineType = saved("bd_linetype");
		DynamicObject bizType = object("bd_biztype");
		row(bizType, "entryentity", "linetype", lineType, "isdefault", true);
		save(bizType);
		DynamicObject parameter = object("pm_billtypeparameter", "formid", "pm_purapplybill", "billtype", billType);
		row(parameter, "entryentity", "biztype", bizType, "isdefault", true);
		save(parameter);
		DynamicObject reqOrg = org();
		// Relates reqOrg (view "01") to org (view "02"); the row's requesting organisation is
		// expected to be reqOrg.
		saved("bos_org_biz", "fromorg", reqOrg, "fromviewtype", "01", "toorg", org, "toviewtype", "02");
		DynamicObject base = unit(0);
		DynamicObject box = unit(2);
		// The row's baseqty of 12 for an applyqty of 2 matches the "6" given for the material,
		// since 2 × 6 = 12.
		DynamicObject material = material("MAT-" + DataStore.newId(), base, box, "6");
		DynamicObject taxRate = saved("bd_taxrate", "taxrate", n("0"));
		material.getDynamicObject("masterid").set("taxrate", taxRate);

		// Later calls change this bill and its row in place, because the case reads them
		// afterwards without taking the answers. The calls follow a user's order: create, add a
		// row, pick the material, then enter the quantity.
		DynamicObject bill = mobile("createNewData4Mob", object("pm_purapplybill", "org", org));
		DynamicObject row = row(bill, "billentry", "id", DataStore.newId(), "material", material);
		Long rowId = (Long) row.getPkValue();
		mobile("addRow4Mob", bill, "billentry", List.of(rowId));
		// The material change fills the row's organisations, row type, units and tax rate from the
		// setup above.
		mobile("propChanged", bill, List.of(Map.of("entryId", rowId, "field", "billentry.material")));
		row.set("applyqty", n("2"));
		row.set("priceandtax", n("15"));
		// The quantity change recomputes baseqty (2 × 6 = 12) and the bill total (2 × 15 = 30 at a
		// zero tax rate).
		mobile("propChanged", bill, List.of(Map.of("entryId", rowId, "field", "billentry.applyqty")));

		assertEquals(ids(billType, bizType, currency, dept, "A"), ids(bill.get("billtype"), bill.get("biztype"),
				bill.get("currency"), bill.get("dept"), bill.get("billstatus")));
		assertEquals(ids(org, lineType, reqOrg, base, box, taxRate), ids(row.get("entrypurog"), row.get("linetype"),
				row.get("entryreqorg"), row.get("baseunit"), row.get("unit"), row.get("taxrateid")));
		assertEquals(0, n("12").compareTo(row.getBigDecimal("baseqty")));
		assertEquals(0, n("30").compareTo(bill.getBigDecimal("totalallamount")));
		// Deleting the only row leaves no rows and a total of zero.
		mobile("deleteRow", bill, "billentry", List.of(rowId));
		assertTrue(bill.getDynamicObjectCollection("billentry").isEmpty());
		assertEquals(0, bill.getBigDecimal("totalallamount").signum());
		HostFixture.boot();
	}

	@Test
	void aRowIsAddedOnTheMobileBillBeforeItsOrganisation() {
		DynamicObject bill = object("pm_purapplybill");
		DynamicObject row = row(bill, "billentry", "id", DataStore.newId());

		// Even without an organisation on the bill, adding a row sets both its close and terminate
		// statuses to A.
		mobile("addRow4Mob", bill, "billentry", List.of(row.getPkValue()));

		assertEquals(List.of("A", "A"), List.of(row.get("rowclosestatus"), row.get("rowterminatestatus")));
	}

	/** The values, records by their ids. */
	private static List<Object> ids(Object... values) {
		// Records are replaced by their primary keys and other values are kept, so expected
		// records and fetched fields compare by id.
		return Stream.of(values).map(value -> value instanceof DynamicObject ? ((DynamicObject) value).getPkValue()
				: value).collect(Collectors.toList());
	}

	/**
	 * The varargs are passed on as the method's arguments, and the answer is read as a bill.
	 */
	private static DynamicObject mobile(String method, Object... args) {
		return ServiceFixture.call("mobile.PurApplyService", method, args);
	}
}
