package kd.scmc.pm.vmi;

import static kd.scmc.pm.HostFixture.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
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

	private static DynamicObject record(DynamicObject org, int daysOld, String result) {
		Calendar created = Calendar.getInstance();
		created.add(Calendar.DATE, -daysOld);
		DynamicObject record = saved("pm_vmisettlerecord", "recorg", org, "org", org, "settleresult", result,
				"createtime", created.getTime());
		DB.execute(DBRoute.of("scm"), "insert into t_pm_vmisrecord (fid, fbillno) values (?, ?)",
				new Object[] { record.getPkValue(), "R" + record.getPkValue() });
		DB.execute(DBRoute.of("scm"), "insert into t_pm_vmisrecordentry (fentryid, fid) values (?, ?)",
				new Object[] { DataStore.newId(), record.getPkValue() });
		return record;
	}

	private static boolean stored(DynamicObject record) {
		try (DataSet rows = DB.queryDataSet("test", DBRoute.of("scm"), "select fid from t_pm_vmisrecordentry where fid = ?",
				new Object[] { record.getPkValue() })) {
			for (Row row : rows) {
				return row != null;
			}
			return false;
		}
	}

	private static String lastMessage() {
		List<DynamicObject> messages = DataStore.all("bos_message");
		return messages.get(messages.size() - 1).getString("content");
	}

	@Test
	void recordsOlderThanTheDaysKeptAreCleaned() {
		DynamicObject org = saved("bos_org", "number", "ORG-CLEAN");
		DynamicObject old = record(org, 40, "A");
		DynamicObject oldFailed = record(org, 40, "B");
		DynamicObject recent = record(org, 2, "A");
		Map<String, Object> params = new HashMap<>();
		params.put("invorg_no", "ORG-CLEAN");
		params.put("recordsavedays", "30");
		params.put("settleresult", "A");
		Schedules.run("pm_vmisettlerecordclean", params);

		assertTrue(!stored(old) && stored(oldFailed) && stored(recent));
		assertTrue(lastMessage().contains("1") , lastMessage());
	}

	@Test
	void withoutAStockOrganisationNothingIsCleaned() {
		DynamicObject org = saved("bos_org", "number", "ORG-CLEAN-2");
		DynamicObject old = record(org, 400, "A");
		Map<String, Object> params = new HashMap<>();
		params.put("recordsavedays", "30");
		Schedules.run("pm_vmisettlerecordclean", params);

		assertTrue(stored(old));
		assertEquals("清理VMI结算记录库存组织编码必录，请配置后再执行清理程序。", lastMessage());
	}
}
