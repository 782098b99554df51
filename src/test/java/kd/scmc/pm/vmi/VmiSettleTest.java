/*
 * Settles transfer bills through the pm_vmicyclesettle schedule, the settle record operations and
 * the VMIService, and checks the records, generated bills and write-backs that result. Each test
 * settles under an organisation number of its own, and the cycle is run for that number. Settle
 * results are read as strings: A on success, C as a warning such as a missing price, B as a
 * failure. A reversal deletes the record and its purchase-in bill and puts the transfer row's
 * executed status back to A.
 */
package kd.scmc.pm.vmi;

import static kd.scmc.pm.HostFixture.n;
import static kd.scmc.pm.vmi.VmiFixture.cycle;
import static kd.scmc.pm.vmi.VmiFixture.records;
import static kd.scmc.pm.vmi.VmiFixture.transferBill;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.DataStore;
import kd.bos.host.Schedules;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scmc.pm.HostFixture;
import kd.scmc.pm.vmi.business.service.settle.async.VMIAsyncSettle;
import kd.scmc.pm.vmi.opplugin.validation.VMISRSingleValidator;

/**
 * The VMI settlement of transfer bills into virtual purchase-in and stock bills, audited, with a settle record of
 * each bill and the settled quantities written back to the bill's rows.
 */
class VmiSettleTest {

	/**
	 * A settlement's stock bill is looked up under this same entity, the one the fixture's settle
	 * model names.
	 */
	private static final String SOURCE = VmiFixture.SOURCE;

	@BeforeAll
	static void boot() {
		HostFixture.boot();
		VmiFixture.settleModel();
	}

	@Test
	void theCycleTaskSettlesATransferBillIntoAuditedBillsAndARecord() {
		DynamicObject bill = transferBill("ORG-VMI-1", "10");
		cycle("ORG-VMI-1");

		List<DynamicObject> records = records(bill);
		assertEquals(1, records.size());
		DynamicObject record = records.get(0);
		// The detail text is the failure message, so a failed settlement shows why.
		assertEquals("A", record.getString("settleresult"), record.getString("settledetail_tag"));
		DynamicObject row = record.getDynamicObjectCollection("billentry").get(0);
		assertEquals("C", DataStore.find("im_purinbill", row.get("purinbillid")).getString("billstatus"));
		assertEquals("C", DataStore.find(SOURCE, row.get("invbillid")).getString("billstatus"));
		DynamicObject entry = DataStore.find("pm_transferbill", bill.getPkValue()).getDynamicObjectCollection("billentry")
				.get(0);
		assertEquals("C", entry.getString("excutedstatus"));
		// The fixture's row quantity, 6, is written back to the row as excutedqty.
		assertEquals(0, n("6").compareTo(entry.getBigDecimal("excutedqty")));
		// Some message must contain the record's bill number, which is how the user is told of it.
		assertTrue(QueryServiceHelper.exists("bos_message", new QFilter[] { new QFilter("content", "like",
				"%" + record.getString("billno") + "%") }), "the user hears of the record");
	}

	@Test
	void aBillWithoutAPriceIsNotSettled() {
		DynamicObject bill = transferBill("ORG-VMI-2", "0");
		cycle("ORG-VMI-2");

		DynamicObject record = records(bill).get(0);
		assertEquals("C", record.getString("settleresult"), "a warning");
		// A price of 0 ends in a C record with this detail rather than in a settled bill.
		assertEquals("价格信息为空，不能进行结算。", record.getString("settledetail_tag"));
	}

	@Test
	void aBillWithoutASourceEntityIsNotSettledAndTheUserHearsSo() {
		DynamicObject bill = transferBill("ORG-VMI-8", "10");
		// Clearing srcbillform leaves the settlement no source entity; no record is written and
		// only the newest message tells of the failure.
		bill.set("srcbillform", null);
		HostFixture.save(bill);
		cycle("ORG-VMI-8");

		List<DynamicObject> messages = DataStore.all("bos_message");
		assertEquals("物权转移单“[TB-ORG-VMI-8]”结算失败。", messages.get(messages.size() - 1).getString("content"));
		assertEquals(List.of(), records(bill));
	}

	@Test
	void anInnerTransactionWhoseModelLacksItsPurchaseInRuleLeavesAFailedRecord() {
		String source = "im_transdirbill";
		// This model for im_transdirbill names a purchase-in bill but has no rule for it, so the
		// inner transaction bill ends in a B record.
		HostFixture.saved("pm_vmisettlemodel", "enable", "1", "status", "C", "vmisettlesrcbill",
				HostFixture.saved("bos_entityobject", "id", source, "number", source), "purinbill",
				HostFixture.saved("bos_entityobject", "id", "im_purinbill", "number", "im_purinbill"));
		DynamicObject org = VmiFixture.org("ORG-VMI-9", HostFixture.saved("bd_currency", "number", "CNY-ORG-VMI-9"),
				HostFixture.saved("bd_exratetable", "number", "R-ORG-VMI-9"));
		DynamicObject bill = VmiFixture.transferBill("TB-ORG-VMI-9", org, org, source,
				HostFixture.saved("bd_supplier", "number", "S-ORG-VMI-9"), VmiFixture.material("M-ORG-VMI-9"), "6", "0",
				"10");
		// isintertransaction takes the bill down the inner-transaction path, which reads that
		// model's purchase-in settings.
		bill.set("isintertransaction", true);
		bill.set("createtime", TimeServiceHelper.now());
		HostFixture.save(bill);
		cycle("ORG-VMI-9");

		DynamicObject record = records(bill).get(0);
		assertEquals("B", record.getString("settleresult"));
		assertEquals("VMI结算模型配置错误，请调整后再进行结算。", record.getString("settledetail_tag"));
	}

	@Test
	void aBatchThatFailsLeavesTheNextBatchesToSettleAndNamesItsOwnBillsOnly() {
		DynamicObject currency = HostFixture.saved("bd_currency", "number", "CNY-ORG-VMI-10");
		DynamicObject org = VmiFixture.org("ORG-VMI-10", currency, HostFixture.saved("bd_exratetable", "number", "R-10"));
		DynamicObject supplier = HostFixture.saved("bd_supplier", "number", "S-ORG-VMI-10");
		DynamicObject[] bills = new DynamicObject[2];
		// Bill 0 has price 0 and bill 1 price 10; both share one organisation and supplier so one
		// run takes both.
		for (int i = 0; i < 2; i++) {
			bills[i] = transferBill("TB" + i + "-ORG-VMI-10", org, org, SOURCE, supplier,
					VmiFixture.material("M" + i + "-ORG-VMI-10"), "6", "0", i == 0 ? "0" : "10");
			bills[i].set("createtime", TimeServiceHelper.now());
			HostFixture.save(bills[i]);
		}
		// invorg_no picks the organisation and batchcount 1 gives one bill per batch, so the
		// failing bill 0 has a batch of its own.
		Map<String, Object> params = new HashMap<>(Map.of("invorg_no", "ORG-VMI-10", "batchcount", "1"));
		Schedules.run("pm_vmicyclesettle", params);

		// Bill 1 still gets its success record, and the failure message names TB0 alone.
		assertEquals(List.of("A"), records(bills[1]).stream().map(record -> record.getString("settleresult")).toList());
		assertTrue(QueryServiceHelper.exists("bos_message", new QFilter[] {
				new QFilter("content", "=", "物权转移单“[TB0-ORG-VMI-10]”结算失败。") }), "the failed batch's bill only");
	}

	@Test
	void aSingleReverseTakesBackTheBillsAndTheRecord() {
		DynamicObject bill = transferBill("ORG-VMI-3", "10");
		cycle("ORG-VMI-3");
		DynamicObject record = BusinessDataServiceHelper.loadSingle(records(bill).get(0).getPkValue(),
				"pm_vmisettlerecord");
		Object purInId = record.getDynamicObjectCollection("billentry").get(0).get("purinbillid");

		// Reversing one record deletes it and its purchase-in bill, and sets the transfer row's
		// executed status back to A.
		OperationResult result = HostFixture.operate("singlesettlereverse", "pm_vmisettlerecord", record);

		assertTrue(result.isSuccess(), String.valueOf(result.getAllErrorOrValidateInfo()));
		assertNull(DataStore.find("pm_vmisettlerecord", record.getPkValue()));
		assertNull(DataStore.find("im_purinbill", purInId));
		assertEquals("A", DataStore.find("pm_transferbill", bill.getPkValue()).getDynamicObjectCollection("billentry")
				.get(0).getString("excutedstatus"));
	}

	@Test
	void aSettledRowIsNotSettledAgainUntilItsRecordIsReversed() {
		DynamicObject bill = transferBill("ORG-VMI-7", "10");
		cycle("ORG-VMI-7");
		// The second run finds the row already settled, with settlestatus C and joinqty 6, and
		// adds no record.
		cycle("ORG-VMI-7");
		List<DynamicObject> settled = records(bill);
		DynamicObject row = DataStore.find("pm_transferbill", bill.getPkValue()).getDynamicObjectCollection("billentry")
				.get(0);
		// The three values are packed into one list so a single assertion reports them all.
		assertEquals(List.of(1, "C", 0), List.of(settled.size(), row.getString("settlestatus"),
				n("6").compareTo(row.getBigDecimal("joinqty"))));

		HostFixture.operate("singlesettlereverse", "pm_vmisettlerecord", settled.get(0));
		// After the reverse the row is free again, so the next run writes a fresh record with a
		// new id.
		cycle("ORG-VMI-7");

		assertEquals(1, records(bill).size());
		assertNotEquals(settled.get(0).getPkValue(), records(bill).get(0).getPkValue());
	}

	@Test
	void aRecordThatFailedIsNotReversedOnItsOwn() {
		DynamicObject bill = transferBill("ORG-VMI-4", "0");
		cycle("ORG-VMI-4");
		DynamicObject record = BusinessDataServiceHelper.loadSingle(records(bill).get(0).getPkValue(),
				"pm_vmisettlerecord");

		OperationResult result = HostFixture.operate("singlesettlereverse", "pm_vmisettlerecord", record);

		// A C record is refused by the single reverse validator, which takes only success or
		// failed-reverse records.
		assertEquals(List.of("请选择结算结果为“结算成功”或“反结算失败”的数据反结算。"),
				HostFixture.messages(result, VMISRSingleValidator.class));
	}

	@Test
	void theServiceSettlesInRealTimeThroughTheQueueForOrganisationsThatSettleSo() {
		DynamicObject bill = transferBill("ORG-VMI-5", "10");
		HostFixture.pmParams(bill.getDynamicObject("purorg").getPkValue(), "fvmisettletype", "A");
		// With B the settlement goes through the queue and its record is already there when
		// asyncSettle returns, so no thread is joined here.
		VMIAsyncSettle.asyncSettle(List.of((Long) bill.getPkValue()), "B");

		assertEquals("A", BusinessDataServiceHelper.loadSingle(records(bill).get(0).getPkValue(), "pm_vmisettlerecord")
				.getString("settleresult"));
	}

	@Test
	void theServiceTellsWhetherASourceBillHasASettleModel() {
		// Id 1 only fills the list; SOURCE has a settle model and names the vmi_totransfer rule,
		// im_otheroutbill has none, and an empty id list counts as missing parameters.
		Map<?, ?> found = (Map<?, ?>) DispatchServiceHelper.invokeBizService("scmc", "pm", "VMIService",
				"checkGenerateTransferBill", SOURCE, List.of(1L));
		Map<?, ?> none = (Map<?, ?>) DispatchServiceHelper.invokeBizService("scmc", "pm", "VMIService",
				"checkGenerateTransferBill", "im_otheroutbill", List.of(1L));
		Map<?, ?> empty = (Map<?, ?>) DispatchServiceHelper.invokeBizService("scmc", "pm", "VMIService",
				"checkGenerateTransferBill", SOURCE, List.of());

		assertEquals(Map.of("ruleid", "vmi_totransfer"), found.get("checkparam"));
		assertEquals(Boolean.FALSE, none.get("success"));
		assertEquals("请填写“微服务参数”。", empty.get("message"));
	}

	@Test
	void anInnerTransactionSettlesIntoAnAuditedPurchaseInBillOnlyAndIsReversedSo() {
		DynamicObject record = VmiFixture.innerTransactionRecord("ORG-VMI-6");
		assertEquals("A", record.getString("settleresult"), record.getString("settledetail_tag"));
		DynamicObject row = record.getDynamicObjectCollection("billentry").get(0);
		Object purInId = row.get("purinbillid");
		assertEquals("C", DataStore.find("im_purinbill", purInId).getString("billstatus"));
		// No stock bill is made for an inner transaction, so invbillid stays 0.
		assertEquals(0L, row.getLong("invbillid"));

		// The list is opened for the record's organisation and the record is selected with no
		// entry id before the list's settlereverse runs.
		ListView list = HostFixture.list("pm_vmisettlerecord", record.getDynamicObject("org"));
		list.select(record.getPkValue(), null);
		list.invokeOperation("settlereverse");
		assertEquals(List.of("反结算成功。"), list.getNotifications());
		assertNull(DataStore.find("im_purinbill", purInId));
		assertNull(DataStore.find("pm_vmisettlerecord", record.getPkValue()));
	}
}
