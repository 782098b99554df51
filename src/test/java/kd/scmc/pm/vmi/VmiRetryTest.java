/*
 * Tests of retrying and reversing settle records: VmiFixture makes a transfer bill and runs the
 * cycle settlement, failBeforeAudit then rewrites the stored virtual bills, transfer bill rows and
 * record as a settlement leaves them that stopped before its audit, and each test drives the retry
 * or reverse through a record form, the record list, the retry schedule or VMISettleRetryService
 * directly. boot must create the settle model before any cycle runs, as the cycle settles by it.
 * Outcomes are read back from DataStore and from the notifications, the confirm message or the
 * last saved message.
 */
package kd.scmc.pm.vmi;

import static kd.scmc.pm.HostFixture.n;
import static kd.scmc.pm.vmi.VmiFixture.cycle;
import static kd.scmc.pm.vmi.VmiFixture.records;
import static kd.scmc.pm.vmi.VmiFixture.transferBill;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.DataStore;
import kd.bos.host.Schedules;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scmc.pm.HostFixture;
import kd.scmc.pm.vmi.business.helper.VMIMutexHelper;
import kd.scmc.pm.vmi.business.service.settle.VMISettleRetryService;

/**
 * Settle records that failed, retried: from the record's form, from the record list and by the automatic retry
 * task. A retry submits and audits the virtual bills its settlement left unaudited, marks the record settled and
 * writes the settled quantity back to the transfer bill.
 */
class VmiRetryTest {

	@BeforeAll
	static void boot() {
		HostFixture.boot();
		// settleModel saves an enabled model only when none exists, so the cycles of every test
		// share one.
		VmiFixture.settleModel();
	}

	/** The record of a transfer bill of its own organisation (the number), failed before the audit. */
	private static DynamicObject failedBeforeAudit(String number) {
		// The fixture bill has one row of 6 at price 10; its cycle gives one record, turned failed
		// before it is returned.
		DynamicObject bill = transferBill(number, "10");
		cycle(number);
		return failBeforeAudit(records(bill).get(0));
	}

	/**
	 * The record as a settlement leaves it that stopped before the audit: its virtual bills (the purchase-in bill
	 * alone for an inner transaction) submitted, the record failed, the transfer bill's row still executing.
	 */
	private static DynamicObject failBeforeAudit(DynamicObject record) {
		for (DynamicObject row : record.getDynamicObjectCollection("billentry")) {
			// Each row names two virtual bills by entity, id and status field; for each one set to
			// status B in the store and in the row.
			for (String[] virtual : new String[][] { { "purinbillentity", "purinbillid", "purinbillstatus" },
					{ "invbillentity", "invbillid", "invbillstatus" } }) {
				// An id of 0 means the settlement made no such bill, so there is nothing to put
				// back.
				if (row.getLong(virtual[1]) == 0L) {
					continue;
				}
				DynamicObject virtualBill = DataStore.find(row.getString(virtual[0]), row.get(virtual[1]));
				virtualBill.set("billstatus", "B");
				DataStore.save(virtualBill);
				row.set(virtual[2], "B");
			}
			// Every row of the stored source transfer bill goes back to executing with nothing
			// executed, undoing the write-back a retry must redo (C and 6 afterwards).
			DynamicObject stored = DataStore.find("pm_transferbill", row.get("srcbillid"));
			for (DynamicObject transferRow : stored.getDynamicObjectCollection("billentry")) {
				transferRow.set("excutedstatus", "B");
				transferRow.set("excutedqty", n("0"));
			}
			DataStore.save(stored);
		}
		// Set on the object passed in and saved, so the caller's object matches the store.
		record.set("settleresult", "B");
		DataStore.save(record);
		return record;
	}

	private static DynamicObject transferRow(DynamicObject record) {
		// Reads the transfer bill fresh from the store by the record's first source id, so the
		// write-back of a retry or reverse shows.
		Object billId = record.getDynamicObjectCollection("billentry").get(0).get("srcbillid");
		return DataStore.find("pm_transferbill", billId).getDynamicObjectCollection("billentry").get(0);
	}

	@Test
	void aRecordRetriedFromItsFormAuditsItsVirtualBills() {
		DynamicObject record = failedBeforeAudit("ORG-VMI-R1");
		FormView view = HostFixture.open("pm_vmisettlerecord", record.getPkValue());

		// clickItem only checks the button is allowed; invokeOperation then runs the retry itself.
		assertTrue(view.clickItem("tbmain", "retrysettle", "retrysettle"), view.getNotifications().toString());
		view.invokeOperation("retrysettle");

		assertTrue(view.getNotifications().contains("重试结算成功。"), view.getNotifications().toString());
		DynamicObject retried = DataStore.find("pm_vmisettlerecord", record.getPkValue());
		assertEquals("A", retried.getString("settleresult"));
		DynamicObject row = retried.getDynamicObjectCollection("billentry").get(0);
		assertEquals("C", DataStore.find("im_purinbill", row.get("purinbillid")).getString("billstatus"));
		assertEquals("C", DataStore.find(VmiFixture.SOURCE, row.get("invbillid")).getString("billstatus"));
		assertEquals("C", transferRow(record).getString("excutedstatus"));
		// compareTo ignores scale; 6 is the quantity of the fixture's transfer bill row.
		assertEquals(0, n("6").compareTo(transferRow(record).getBigDecimal("excutedqty")));
	}

	/** A second transfer bill of the first's organisation, of four of a material of its own. */
	private static DynamicObject secondBill(DynamicObject first, String billNo) {
		DynamicObject org = first.getDynamicObject("org");
		// Stock and purchasing organisation are the first bill's, so the cycle of that
		// organisation settles both bills into one lot; its row has 4 at 10.
		DynamicObject bill = VmiFixture.transferBill(billNo, org, org, VmiFixture.SOURCE,
				HostFixture.saved("bd_supplier", "number", "S-" + billNo), VmiFixture.material("M-" + billNo), "4", "0",
				"10");
		bill.set("createtime", TimeServiceHelper.now());
		return HostFixture.save(bill);
	}

	/** Two records of one lot, of a settlement of two transfer bills of the organisation. */
	private static List<DynamicObject> lotOfTwo(String number) {
		DynamicObject first = transferBill(number, "10");
		DynamicObject second = secondBill(first, "TB2-" + number);
		// One cycle settles both bills; the lot holds the first record of each.
		cycle(number);
		return List.of(records(first).get(0), records(second).get(0));
	}

	private static void fail(DynamicObject record) {
		// Only the stored result becomes B, so the lot holds one failed record whose virtual bills
		// stay as the settlement left them.
		DynamicObject stored = DataStore.find("pm_vmisettlerecord", record.getPkValue());
		stored.set("settleresult", "B");
		DataStore.save(stored);
	}

	private static ListView list(DynamicObject record, DynamicObject... selected) {
		// Opens the record list of the record's organisation and selects the given records.
		ListView view = HostFixture.list("pm_vmisettlerecord", record.getDynamicObject("org"));
		for (DynamicObject each : selected) {
			view.select(each.getPkValue(), null);
		}
		return view;
	}

	private static String result(DynamicObject record) {
		DynamicObject stored = DataStore.find("pm_vmisettlerecord", record.getPkValue());
		// null once the record is gone, as after a reverse.
		return stored == null ? null : stored.getString("settleresult");
	}

	private static String lastMessage() {
		List<DynamicObject> messages = DataStore.all("bos_message");
		return messages.get(messages.size() - 1).getString("content");
	}

	@Test
	void theListRetriesTheWholeLotOfTheSelectedRecordOnceConfirmed() {
		List<DynamicObject> lot = lotOfTwo("ORG-VMI-R2");
		lot.forEach(VmiRetryTest::failBeforeAudit);
		// Only the first record is selected, yet the confirm says the whole lot is retried, and
		// both must end as A.
		ListView view = list(lot.get(0), lot.get(0));

		assertTrue(view.clickItem("toolbarap", "retrysettle", "retrysettle"), view.getNotifications().toString());
		view.invokeOperation("retrysettle");
		assertEquals("当前结算批号关联多张结算记录将一起重试结算，是否确认操作？", view.getConfirm().message);
		view.answerConfirm(MessageBoxResult.Yes);

		assertEquals(List.of("A", "A"), lot.stream().map(VmiRetryTest::result).toList());
		assertEquals(List.of("重试结算成功。"), view.getNotifications());
	}

	@Test
	void theListReversesTheWholeLotOfTheSelectedRecordOnceConfirmed() {
		// The lot is left settled, so it may be reversed; afterwards both records are deleted and
		// the second bill's row is back to status A, as the fixture made it.
		List<DynamicObject> lot = lotOfTwo("ORG-VMI-R3");
		ListView view = list(lot.get(0), lot.get(0));

		view.invokeOperation("settlereverse");
		assertEquals("当前结算批号关联多张结算记录将一起反结算，是否确认操作？", view.getConfirm().message);
		view.answerConfirm(MessageBoxResult.Yes);

		assertEquals(Arrays.asList(null, null), lot.stream().map(VmiRetryTest::result).toList());
		assertEquals(List.of("反结算成功。"), view.getNotifications());
		assertEquals("A", transferRow(lot.get(1)).getString("excutedstatus"));
	}

	@Test
	void theAutoRetryTaskRetriesTheFailedRecordsOfItsStockOrganisation() {
		DynamicObject record = failedBeforeAudit("ORG-VMI-R4");

		// Wrapped in a HashMap, a mutable map as cycle passes, since Map.of gives an immutable
		// one.
		Schedules.run("pm_vmiautoretrysettle", new HashMap<>(Map.of("invorg_no", "ORG-VMI-R4")));

		assertEquals("A", result(record));
		assertEquals("VMI重试结算调度作业，重试1单，成功1单，失败0单，如有失败请查看VMI结算记录结算详情。", lastMessage());
	}

	@Test
	void theAutoRetryTaskNeedsAStockOrganisationThatExistsAndAtMostThirtyDaysBefore() {
		List<String> said = new ArrayList<>();
		// Four parameter sets in order: none, an unknown organisation, 40 days before (outside 0
		// to 30) and days that are no number; the last message of each run is collected.
		for (Map<String, Object> params : List.<Map<String, Object>>of(new HashMap<>(),
				new HashMap<>(Map.of("invorg_no", "ORG-VMI-NONE")),
				new HashMap<>(Map.of("invorg_no", "ORG-100", "beforebasisdays", "40")),
				new HashMap<>(Map.of("invorg_no", "ORG-100", "beforebasisdays", "a week")))) {
			Schedules.run("pm_vmiautoretrysettle", params);
			said.add(lastMessage());
		}
		assertEquals(List.of("VMI自动重试结算参数信息为空，无法进行VMI重试结算。", "VMI自动重试结算库存组织不存在。",
				"VMI自动重试结算的提前天数必录，且控制在0到30天之间。", "VMI自动重试结算的提前天数设置错误，请修改后再试。"), said);
	}

	@Test
	void aRetryFailsWhileTheTransferBillIsBusyOrOnceAVirtualBillIsGone() {
		DynamicObject busy = failedBeforeAudit("ORG-VMI-R5");
		Object billId = busy.getDynamicObjectCollection("billentry").get(0).get("srcbillid");
		// Holds the mutex of the transfer bill by id and bill number, so the retry finds the lot
		// busy; finally releases it even if the retry throws.
		Set<Long> locked = VMIMutexHelper.addDoVMIOPMutex(Map.of((Long) billId, "TB-ORG-VMI-R5"));
		OperationResult whileBusy;
		try {
			whileBusy = VMISettleRetryService.retrySettle(busy.getString("settlelotno"));
		} finally {
			VMIMutexHelper.releaseVMIOPMutex(locked);
		}
		assertEquals("结算批号为 " + busy.getString("settlelotno") + " 重试结算失败，当前批次正在执行VMI其他操作，请稍后再试。",
				whileBusy.getAllErrorInfo().get(0).getMessage());
		assertEquals("B", result(busy));

		DynamicObject gone = failedBeforeAudit("ORG-VMI-R6");
		Object purInId = gone.getDynamicObjectCollection("billentry").get(0).get("purinbillid");
		// Once the purchase-in bill is deleted the task leaves the lot failed, and a direct retry
		// fails and writes the missing key into the record's detail.
		DataStore.delete("im_purinbill", purInId);
		Schedules.run("pm_vmiautoretrysettle", new HashMap<>(Map.of("invorg_no", "ORG-VMI-R6")));
		assertEquals("B", result(gone), "the task leaves a lot whose virtual bill is gone");

		OperationResult retried = VMISettleRetryService.retrySettle(gone.getString("settlelotno"));
		assertFalse(retried.isSuccess());
		assertEquals("重试结算失败。", retried.getMessage());
		assertEquals("结算批号“" + gone.getString("settlelotno") + "”重试结算失败，具体信息请查看结算记录。",
				retried.getAllErrorInfo().get(0).getMessage());
		assertTrue(DataStore.find("pm_vmisettlerecord", gone.getPkValue()).getString("settledetail_tag")
				.contains("的主键“" + purInId + "”不存在。"));
	}

	@Test
	void aRetryOnceAStockVirtualBillIsGoneSaysSoOnce() {
		DynamicObject gone = failedBeforeAudit("ORG-VMI-R11");
		Object invId = gone.getDynamicObjectCollection("billentry").get(0).get("invbillid");
		DataStore.delete(VmiFixture.SOURCE, invId);

		VMISettleRetryService.retrySettle(gone.getString("settlelotno"));

		String detail = DataStore.find("pm_vmisettlerecord", gone.getPkValue()).getString("settledetail_tag");
		String notFound = "的主键“" + invId + "”不存在。";
		// indexOf equal to lastIndexOf means the missing-key text is there at most once; the next
		// assertion makes sure it is there.
		assertEquals(detail.indexOf(notFound), detail.lastIndexOf(notFound), detail);
		assertTrue(detail.contains(notFound), detail);
	}

	@Test
	void theRecordFormLetsASuccessfulRecordBeReversedAndAFailedOneRetriedOnly() {
		DynamicObject failed = failedBeforeAudit("ORG-VMI-R7");
		FormView view = HostFixture.open("pm_vmisettlerecord", failed.getPkValue());
		// On a failed record push is refused, reverse is refused and retry with an emptied lot
		// number is refused, giving the three notices in that order.
		assertFalse(view.clickItem("tbmain", "bar_push", "push"));
		view.invokeOperation("settlereverse");
		view.getModel().setValue("settlelotno", "");
		view.invokeOperation("retrysettle");
		assertEquals(List.of("当前结算记录中包含结算结果为失败的数据，请结算成功后再进行操作。",
				"请选择结算结果为“结算成功”或“反结算失败”的数据反结算。", "无法“重试结算”，结算批号为空。"), view.getNotifications());

		DynamicObject bill = transferBill("ORG-VMI-R8", "10");
		cycle("ORG-VMI-R8");
		DynamicObject settled = records(bill).get(0);
		view = HostFixture.open("pm_vmisettlerecord", settled.getPkValue());
		// On a settled record retry is refused as its result is not failed, while reverse succeeds
		// and deletes the record.
		view.invokeOperation("retrysettle");
		view.invokeOperation("settlereverse");
		assertEquals(List.of("请选择结算结果为“结算失败”或“反结算失败”且虚单不为空的数据重试结算。", "反结算成功。"),
				view.getNotifications());
		assertNull(result(settled));
	}

	@Test
	void theListRetriesFailedRecordsOnlyAndReversesNoLotWithAFailedRecord() {
		List<DynamicObject> lot = lotOfTwo("ORG-VMI-R9");
		// Only the second record turns failed; the selected first stays A, so the list refuses its
		// retry and refuses to reverse its lot.
		fail(lot.get(1));
		ListView view = list(lot.get(0), lot.get(0));
		view.invokeOperation("retrysettle");
		view.invokeOperation("settlereverse");
		view.getSelectedRows().clear();
		view.select(lot.get(1).getPkValue(), null);
		// With the failed record selected push is refused as well, the third notice.
		assertFalse(view.clickItem("toolbarap", "tblpush", "push"));

		assertEquals(List.of("请选择结算结果为“结算失败”或“反结算失败”且虚单不为空的数据重试结算。",
				"所选结算批号“" + lot.get(0).getString("settlelotno") + "”反结算失败，其下结算记录中存在结算失败的数据。",
				"所选结算记录中包含结算结果为失败的数据，请结算成功后再进行操作。"), view.getNotifications());
		assertEquals("A", result(lot.get(0)));
	}

	@Test
	void anInnerTransactionsRecordIsNotRetried() {
		// The inner transaction record is failed before its audit like the others, and the list
		// retry must refuse it with two notices and leave it B.
		DynamicObject record = failBeforeAudit(VmiFixture.innerTransactionRecord("ORG-VMI-R10"));
		ListView view = list(record, record);

		view.invokeOperation("retrysettle");

		assertEquals(List.of("重试结算失败。", "结算批号“" + record.getString("settlelotno")
				+ "”重试结算失败，内部交易单据暂不支持重试结算。"), view.getNotifications());
		assertEquals("B", result(record));
	}
}
