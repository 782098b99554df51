package kd.scmc.pm.vmi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.DataStore;
import kd.bos.host.Upgrades;
import kd.bos.service.upgrade.UpgradeResult;
import kd.scmc.pm.HostFixture;

/**
 * The VMI material master upgrade step: before the version's SQL it fills in, on a thread of its own, the material
 * master of each settle focus rule that has a material and no master yet, from the material's purchase information.
 */
class VmiUpgradeTest {

	private static final DBRoute SCM = DBRoute.of("scm");

	@BeforeAll
	static void boot() {
		HostFixture.boot();
	}

	/** A settle focus rule of the material and master; its id. */
	private static long rule(long material, long master) {
		long id = DataStore.newId();
		DB.execute(SCM, "insert into t_pm_vmifocussettlerule (fid, fmaterialid, fmaterialmasterid) values (?, ?, ?)",
				new Object[] { id, material, master });
		return id;
	}

	private static List<Long> masters(long... rules) {
		List<Long> masters = new ArrayList<>();
		for (long rule : rules) {
			try (DataSet rows = DB.queryDataSet("test", SCM,
					"select fmaterialmasterid from t_pm_vmifocussettlerule where fid = ?", new Object[] { rule })) {
				for (Row row : rows) {
					masters.add(row.getLong("fmaterialmasterid"));
				}
			}
		}
		return masters;
	}

	@Test
	void theRulesWithoutAMasterGetTheirMaterialsMaster() {
		long material = DataStore.newId();
		long master = DataStore.newId();
		DB.execute(DBRoute.of("sys"), "insert into t_bd_materialpurinfo (fid, fmasterid) values (?, ?)",
				new Object[] { material, master });
		long without = rule(material, 0L);
		long unknown = rule(DataStore.newId(), 0L);
		long noMaterial = rule(0L, 0L);
		long already = rule(material, 7L);

		UpgradeResult result = Upgrades.run("pm.vmimaterialmasterid", "1.0", "1", "scm", "pm.sql").get(0);

		assertTrue(result.isSuccess(), result.getErrorInfo());
		assertEquals("Amount field upgrade success!", result.getLog());
		assertEquals(List.of(master, 0L, 0L, 7L), masters(without, unknown, noMaterial, already));
	}
}
