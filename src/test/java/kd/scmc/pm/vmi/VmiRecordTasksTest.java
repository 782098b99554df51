/*
 * Tests of the scheduled clean task for settle records: each test saves records of an organisation
 * of its own with backdated creation times through record, runs the clean schedule with a
 * parameter map, then checks which records remain in the data store and reads the newest stored
 * message. The tests share the host booted once before all of them and the message store, so
 * lastMessage relies on the task's message being the last one saved.
 */
package kd.scmc.pm.vmi;

import static kd.scmc.pm.HostFixture.n;
import static kd.scmc.pm.HostFixture.object;
import static kd.scmc.pm.HostFixture.row;
import static kd.scmc.pm.HostFixture.save;
import static kd.scmc.pm.HostFixture.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.host.Schedules;
import kd.scmc.pm.HostFixture;

/**
 * The settle record clean task: run by its schedule, it deletes the records of the stock organisation older than the
 * days they are kept (of the results named), and tells the user how many it found and cleaned; without a stock
 * organisation it cleans nothing and says so.
 */
class VmiRecordTasksTest {

	@BeforeAll
	static void boot() {
		HostFixture.boot();
	}

	/**
	 * Saves one record whose record and settle organisation are both the given one, with
	 * createtime daysOld days before now, so daysOld 40 gives a time forty days back; the single
	 * entry row of quantity one gives the record a body.
	 */
	private static DynamicObject record(DynamicObject org, int daysOld, String result) {
		Calendar created = Calendar.getInstance();
		created.add(Calendar.DATE, -daysOld);
		DynamicObject record = object("pm_vmisettlerecord", "recorg", org, "org", org, "settleresult", result,
				"createtime", created.getTime());
		row(record, "billentry", "qty", n("1"));
		return save(record);
	}

	/**
	 * A record counts as cleaned once the data store no longer finds it by its primary key.
	 */
	private static boolean stored(DynamicObject record) {
		return DataStore.find("pm_vmisettlerecord", record.getPkValue()) != null;
	}

	/**
	 * Reads the content of the message saved last; get(size - 1) throws on an empty list, so at
	 * least one message must exist.
	 */
	private static String lastMessage() {
		List<DynamicObject> messages = DataStore.all("bos_message");
		return messages.get(messages.size() - 1).getString("content");
	}

	@Test
	void recordsOlderThanTheDaysKeptAreCleaned() {
		DynamicObject org = saved("bos_org", "number", "ORG-CLEAN");
		// Of the four records only old and older match: oldFailed has result B, not the A asked
		// for, and recent is two days old, inside the 30 days kept, so the message expects 2 found
		// and 2 cleaned.
		DynamicObject old = record(org, 40, "A");
		DynamicObject older = record(org, 50, "A");
		DynamicObject oldFailed = record(org, 40, "B");
		DynamicObject recent = record(org, 2, "A");
		Map<String, Object> params = new HashMap<>();
		params.put("invorg_no", "ORG-CLEAN");
		params.put("recordsavedays", "30");
		params.put("settleresult", "A");
		Schedules.run("pm_vmisettlerecordclean", params);

		assertTrue(!stored(old) && !stored(older) && stored(oldFailed) && stored(recent));
		assertTrue(lastMessage().contains("共有符合条件的结算记录2单，清理2单。"), lastMessage());
	}

	@Test
	void withoutAStockOrganisationNothingIsCleaned() {
		DynamicObject org = saved("bos_org", "number", "ORG-CLEAN-2");
		DynamicObject old = record(org, 400, "A");
		Map<String, Object> params = new HashMap<>();
		// No invorg_no is given, so even a record 400 days old must stay, and the message title
		// marks the task as failed.
		params.put("recordsavedays", "30");
		Schedules.run("pm_vmisettlerecordclean", params);

		assertTrue(stored(old));
		assertEquals("清理VMI结算记录库存组织编码必录，请配置后再执行清理程序。", lastMessage());
		List<DynamicObject> messages = DataStore.all("bos_message");
		assertEquals("自动清理VMI结算记录任务失败", messages.get(messages.size() - 1).getString("title"));
	}
}
