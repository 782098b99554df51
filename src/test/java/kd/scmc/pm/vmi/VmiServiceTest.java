/*
 * Exercises the VMI business service by method name through
 * DispatchServiceHelper.invokeBizService, on data saved through HostFixture and VmiFixture. Each
 * test saves its source or transfer bills under an organisation number of its own, so no two tests
 * share an organisation, material, supplier or unit. generated() turns one source bill into a
 * transfer bill id and fails the test with the service's message when the call reports no success.
 * Mutex locks, whether taken by checkDeleteTransferBill or by the test itself, are released before
 * the next step. Real-time settling is switched on per purchasing organisation through the pm
 * parameter fvmisettletype set to A.
 */
package kd.scmc.pm.vmi;

import static kd.scmc.pm.HostFixture.n;
import static kd.scmc.pm.HostFixture.object;
import static kd.scmc.pm.HostFixture.row;
import static kd.scmc.pm.HostFixture.save;
import static kd.scmc.pm.HostFixture.saved;
import static kd.scmc.pm.vmi.VmiFixture.SOURCE;
import static kd.scmc.pm.vmi.VmiFixture.records;
import static kd.scmc.pm.vmi.VmiFixture.transferBill;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scmc.pm.HostFixture;
import kd.scmc.pm.vmi.business.helper.VMIMutexHelper;
import kd.scmc.pm.vmi.business.service.settle.async.VMIAsyncSettle;

/**
 * The VMI service other apps call by name: it makes audited transfer bills of settle source bills, tells whether
 * those transfer bills may go again (not settled, nothing made of them, not busy) and deletes them, and settles
 * transfer bills at once where their purchasing organisation settles in real time; the same real-time settlement
 * also runs on a thread of its own.
 */
class VmiServiceTest {

	/**
	 * Runs once for the whole class, so every test below works in the same booted host and with
	 * the same settle model.
	 */
	@BeforeAll
	static void boot() {
		HostFixture.boot();
		VmiFixture.settleModel();
	}

	/**
	 * Arguments are passed positionally to the service method of that name, so their order has to
	 * match that method's parameters.
	 */
	private static Object call(String method, Object... args) {
		return DispatchServiceHelper.invokeBizService("scmc", "pm", "VMIService", method, args);
	}

	/** An audited stock bill of the settle source, of a material of its own. */
	private static DynamicObject sourceBill(String number) {
		// Every base record is numbered after the given number, so bills made for different
		// numbers never share an organisation, unit, material or supplier.
		DynamicObject org = saved("bos_org", "number", number);
		DynamicObject unit = saved("bd_measureunits", "number", "PCS-" + number);
		// The bill number OUT-<number> is what the transfer row's srcbillnumber and the
		// settled-bill error text later echo back.
		DynamicObject bill = object(SOURCE, "billno", "OUT-" + number, "org", org, "billstatus", "C", "biztime",
				TimeServiceHelper.now());
		// One row of quantity 3, with the same unit as unit and base unit, so the generated
		// transfer row is expected to carry 3 as well.
		row(bill, "billentry", "material", VmiFixture.material("M-" + number), "supplier",
				saved("bd_supplier", "number", "S-" + number), "unit", unit, "baseunit", unit, "qty", n("3"), "baseqty",
				n("3"));
		return save(bill);
	}

	@SuppressWarnings("unchecked")
	private static Long generated(DynamicObject source) {
		// The third argument is passed as null; the result map carries success, message and
		// successlist, and only the first id of successlist is returned.
		Map<String, Object> made = (Map<String, Object>) call("generateTransferBill", SOURCE,
				List.of((Long) source.getPkValue()), null);
		// The service's own message is the failure text, so a refused generation shows its reason.
		assertEquals(Boolean.TRUE, made.get("success"), String.valueOf(made.get("message")));
		return (Long) ((List<Object>) made.get("successlist")).get(0);
	}

	@Test
	void theServiceMakesAnAuditedTransferBillOfASourceBill() {
		DynamicObject source = sourceBill("ORG-VMI-S1");

		// The transfer bill is read back from the store by the returned id rather than taken from
		// the service result.
		DynamicObject transfer = DataStore.find("pm_transferbill", generated(source));

		assertEquals("C", transfer.getString("billstatus"));
		DynamicObject row = transfer.getDynamicObjectCollection("billentry").get(0);
		// compareTo rather than equals, so 3 and 3.00 count as the same quantity.
		assertEquals(0, n("3").compareTo(row.getBigDecimal("qty")));
		assertEquals("OUT-ORG-VMI-S1", row.getString("srcbillnumber"));
		// A freshly generated row is expected in settle status A; the settled case below changes
		// it to C by hand.
		assertEquals("A", row.getString("settlestatus"));
	}

	@Test
	@SuppressWarnings("unchecked")
	void aTransferBillNotSettledYetMayBeDeletedWithItsSourceBill() {
		DynamicObject source = sourceBill("ORG-VMI-S2");
		Long transferId = generated(source);
		List<Long> sourceIds = List.of((Long) source.getPkValue());

		// The check returns the ids it locked as mutexedids; they are released before the delete
		// call, so no lock taken in this test outlives it.
		Map<String, Object> check = (Map<String, Object>) call("checkDeleteTransferBill", SOURCE, sourceIds);
		VMIMutexHelper.releaseVMIOPMutex(new HashSet<>((List<Long>) check.get("mutexedids")));
		Map<String, Object> deleted = (Map<String, Object>) call("deleteTransferBill", SOURCE, sourceIds,
				List.of(transferId));

		assertEquals(Map.of(), check.get("errormsg"));
		// billmapping maps each source id to the set of its transfer bill ids; here one source
		// maps to the one bill generated from it.
		assertEquals(Map.of(source.getPkValue(), Set.of(transferId)), check.get("billmapping"));
		assertEquals(Boolean.TRUE, deleted.get("success"), String.valueOf(deleted.get("message")));
		assertNull(DataStore.find("pm_transferbill", transferId));
	}

	@Test
	@SuppressWarnings("unchecked")
	void aSettledOrBusyTransferBillKeepsItsSourceBill() {
		DynamicObject settledSource = sourceBill("ORG-VMI-S3");
		DynamicObject settled = DataStore.find("pm_transferbill", generated(settledSource));
		// Marking the row settled and giving the bill a known number makes the expected
		// settled-bill error text exact.
		settled.getDynamicObjectCollection("billentry").get(0).set("settlestatus", "C");
		settled.set("billno", "TB-S3");
		DataStore.save(settled);
		DynamicObject busySource = sourceBill("ORG-VMI-S4");
		Long busy = generated(busySource);
		// Holding the VMI mutex on the second bill makes the check report it as busy; the finally
		// block frees it even if the call throws.
		Set<Long> locked = VMIMutexHelper.addDoVMIOPMutex(Map.of(busy, "TB-S4"));
		// This third source bill is never generated from, so it has no transfer bill at all.
		DynamicObject freeSource = sourceBill("ORG-VMI-S5");
		Map<String, Object> check;
		try {
			check = (Map<String, Object>) call("checkDeleteTransferBill", SOURCE, List.of((Long) settledSource
					.getPkValue(), (Long) busySource.getPkValue(), (Long) freeSource.getPkValue()));
		} finally {
			VMIMutexHelper.releaseVMIOPMutex(locked);
		}

		Map<Long, String> errors = (Map<Long, String>) check.get("errormsg");
		assertEquals("单据[OUT-ORG-VMI-S3]下游单据物权转移单[TB-S3]已经发生VMI结算。，不能反审核\n",
				errors.get(settledSource.getPkValue()));
		// Only the ending of the busy text is checked; its start is left open.
		assertTrue(errors.get(busySource.getPkValue()).endsWith("的物权转移单正在执行VMI操作，请稍后再试。"),
				errors.get(busySource.getPkValue()));
		assertEquals(2, errors.size(), "a source bill without a transfer bill is free");
		// billmapping is empty: both sources with errors are left out, and the free source has no
		// transfer bill to map.
		assertEquals(Map.of(), check.get("billmapping"));
		// An empty list of transfer ids is answered as missing service parameters, even with a
		// source id given.
		Map<?, ?> noParams = (Map<?, ?>) call("deleteTransferBill", SOURCE, List.of(1L), List.of());
		assertEquals("请填写“微服务参数”。", noParams.get("message"));
	}

	@Test
	void theServiceSettlesAtOnceForOrganisationsThatSettleInRealTimeAndTellsOfABillThatFailed() {
		// S6 and S7 settle in real time through their purchasing organisation's fvmisettletype A;
		// S8 keeps the default and is left to the cycle task.
		DynamicObject realTime = transferBill("ORG-VMI-S6", "10");
		HostFixture.pmParams(realTime.getDynamicObject("purorg").getPkValue(), "fvmisettletype", "A");
		// Price 0 leads to a record with result C, and the newest message names this bill as
		// failed.
		DynamicObject unpriced = transferBill("ORG-VMI-S7", "0");
		HostFixture.pmParams(unpriced.getDynamicObject("purorg").getPkValue(), "fvmisettletype", "A");
		DynamicObject byCycle = transferBill("ORG-VMI-S8", "10");

		// One call takes all three bills; each is settled or skipped according to its own
		// organisation's setting.
		call("AsyncExecuteVMISettle", List.of((Long) realTime.getPkValue(), (Long) unpriced.getPkValue(),
				(Long) byCycle.getPkValue()));

		assertEquals("A", records(realTime).get(0).getString("settleresult"));
		assertEquals("C", records(unpriced).get(0).getString("settleresult"));
		assertTrue(records(byCycle).isEmpty(), "left to the cycle");
		// The newest message is taken to be the last one in the store.
		List<DynamicObject> messages = DataStore.all("bos_message");
		assertEquals("物权转移单“TB-ORG-VMI-S7”结算失败。", messages.get(messages.size() - 1).getString("content"));
	}

	@Test
	void aRealTimeSettlementMayRunOnAThreadOfItsOwn() throws InterruptedException {
		DynamicObject bill = transferBill("ORG-VMI-S9", "10");
		HostFixture.pmParams(bill.getDynamicObject("purorg").getPkValue(), "fvmisettletype", "A");

		// asyncSettle with A runs on a thread named VMIService.AsyncExecuteVMISettle; joining
		// every thread of that name makes the record written before the assertion reads it.
		VMIAsyncSettle.asyncSettle(List.of((Long) bill.getPkValue()), "A");
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if ("VMIService.AsyncExecuteVMISettle".equals(thread.getName())) {
				thread.join();
			}
		}

		assertEquals("A", records(bill).get(0).getString("settleresult"));
	}
}
