/*
 * Runs the app's database upgrade steps against tables on the scm route and checks the rows they
 * leave. The quota pattern and source list steps are started by name through Upgrades.run. The
 * material master and resource base quantity steps are called directly, the latter through a
 * subclass pointed at a table the test creates. Every query and write goes through the shared SCM
 * route. Each test inserts its own ids from DataStore.newId, so its rows are told apart from those
 * of other tests.
 */
package kd.scmc.pm.mservice.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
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
import kd.scmc.pm.business.helper.QuotaHelper;
import kd.scmc.pm.mservice.upgrade.base.MaterialMasteridUpgradeService;
import kd.scmc.pm.mservice.upgrade.base.ResourceBaseQtyUpgradeService;

/**
 * The upgrade steps of the app, run by the host's upgrade on the tables of the SQL stand-in; the material master and
 * resource base quantity steps through subclasses naming their tables, as an app's own step does.
 */
class UpgradeServicesTest {

	private static final DBRoute SCM = new DBRoute("scm");

	@BeforeAll
	static void boot() {
		HostFixture.boot();
	}

	private static void sql(String sql, Object... params) {
		DB.execute(SCM, sql, params);
	}

	/** The columns of the table's row of the key, as plain text. */
	private static List<String> row(String table, String keyColumn, long key, String... columns) {
		// Reads the first row with the key and turns each column into text. BigDecimal values lose
		// trailing zeros and go through toPlainString, so 36.0000000000 reads as 36, and 60 stays
		// 60 rather than 6E+1.
		DataSet rows = DB.queryDataSet("test", SCM, "select " + String.join(",", columns) + " from " + table
				+ " where " + keyColumn + " = ?", new Object[] { key });
		Row row = rows.next();
		List<String> values = new ArrayList<>();
		for (String column : columns) {
			Object value = row.get(column);
			values.add(value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString()
					: String.valueOf(value));
		}
		return values;
	}

	@Test
	void theQuotaPatternIsSetOnceByWhetherQuotasAreAssigned() {
		// Clearing both tables lets the step set the pattern afresh; with no quota assignment it
		// writes B.
		sql("delete from t_pm_quotapattern");
		sql("delete from t_pm_quotaassign");
		Upgrades.run("pm.quotapattern", "1.0", "1", "scm", "pm.sql");
		String without = QuotaHelper.queryQuotaParam();
		sql("delete from t_pm_quotapattern");
		// With one assignment present, the rerun writes A.
		sql("insert into t_pm_quotaassign(fid) values(?)", DataStore.newId());
		Upgrades.run("pm.quotapattern", "1.0", "1", "scm", "pm.sql");
		String with = QuotaHelper.queryQuotaParam();
		// The pattern row is left in place this time, so after the assignments are gone the later
		// version still reads A rather than resetting it.
		sql("delete from t_pm_quotaassign");
		Upgrades.run("pm.quotapattern", "1.1", "1", "scm", "pm.sql");

		assertEquals(List.of("B", "A", "A"), List.of(without, with, QuotaHelper.queryQuotaParam()));
	}

	@Test
	void sourceListRowsGetTheirBaseUnitAndBaseQuantities() {
		long base = DataStore.newId();
		long box = DataStore.newId();
		long carton = DataStore.newId();
		long bolt = DataStore.newId();
		long screw = DataStore.newId();
		// The base unit has precision 2, bolt's material row names it as base unit, and screw
		// converts one carton to 10 / 1 = 10 base units.
		sql("insert into t_bd_measureunit(fid,fprecisiontype,fprecision) values(?,?,?)", base, "1", 2);
		sql("insert into t_bd_material(fid,fbaseunit) values(?,?)", bolt, base);
		sql("insert into t_bd_multimeasureunit(fmaterialid,fmeasureunitid,fnumerator,fdenominator,fconverttype) "
				+ "values(?,?,?,?,?)", screw, carton, 10L, 1L, "1");
		long[] rows = { DataStore.newId(), DataStore.newId(), DataStore.newId() };
		String insert = "insert into t_pm_sourcelistentry(fentryid,ftype,fmaterialmasterid,funitid,fbaseunitid,"
				+ "fmaxbillqty,fmaxbillbaseqty,fminbillqty,fpackagebatchqty) values(?,?,?,?,?,?,?,?,?)";
		// Row 0 has no base unit and a box unit with no conversion row. The expected 36 and 24 are
		// its packing 3 and minimum 2 times 12, the ratio of its maximum base quantity 60 to its
		// maximum 5. That 60 is kept.
		sql(insert, rows[0], "A", bolt, box, 0L, 5, 60, 2, 3);
		// Row 1 is already in the base unit, so packing 4 stays 4 and the empty maximum base
		// quantity takes the maximum 7.
		sql(insert, rows[1], "A", bolt, base, base, 7, 0, 0, 4);
		// Row 2 converts through screw's carton rate, so packing 2 gives 20, and a maximum of 0
		// stays 0.
		sql(insert, rows[2], "A", screw, carton, base, 0, 0, 0, 2);

		List<UpgradeResult> results = Upgrades.run("pm.sourcelistbaseunitandbaseqty", "1.0", "1", "scm", "pm.sql");

		// Only the second of the returned results is checked for success.
		assertTrue(results.get(1).isSuccess());
		String[] columns = { "fbaseunitid", "fpackingqty", "fpackingbaseqty", "fmaxbillbaseqty", "fminbillbaseqty" };
		assertEquals(List.of(String.valueOf(base), "3", "36", "60", "24"),
				row("t_pm_sourcelistentry", "fentryid", rows[0], columns));
		assertEquals(List.of(String.valueOf(base), "4", "4", "7", "0"),
				row("t_pm_sourcelistentry", "fentryid", rows[1], columns));
		assertEquals(List.of("20", "0"), row("t_pm_sourcelistentry", "fentryid", rows[2], "fpackingbaseqty",
				"fmaxbillbaseqty"));
	}

	@Test
	void materialMastersAreFilledFromThePurchaseInformation() {
		// fmaterialmasterid defaults to 0, so the step has to write it.
		sql("create table if not exists t_test_materialrows (fid bigint primary key, fmaterialid bigint default 0,"
				+ " fmaterialmasterid bigint default 0)");
		long row = DataStore.newId();
		long info = DataStore.newId();
		long master = DataStore.newId();
		sql("insert into t_bd_materialpurinfo(fid,fmasterid) values(?,?)", info, master);
		sql("insert into t_test_materialrows(fid,fmaterialid) values(?,?)", row, info);
		UpgradeResult result = new UpgradeResult();

		// The step follows fmaterialid to the purchase information row and copies that row's
		// fmasterid into fmaterialmasterid.
		new MaterialMasteridUpgradeService().doUpdate(SCM, "t_test_materialrows", "t_bd_materialpurinfo", result);

		assertTrue(result.isSuccess());
		assertEquals(List.of(String.valueOf(master)), row("t_test_materialrows", "fid", row, "fmaterialmasterid"));
	}

	@Test
	void resourceRowsGetTheirBaseQuantitiesInTheBaseUnitsPrecision() {
		sql("create table if not exists t_test_resource (fentryid bigint primary key, fmaterialid bigint, funitid"
				+ " bigint, fbaseunitid bigint, fqty decimal(23,10), fbaseqty decimal(23,10), fuseqty decimal(23,10),"
				+ " fusebaseqty decimal(23,10) default 0)");
		long base = DataStore.newId();
		long box = DataStore.newId();
		// The base unit uses precision type 2 with one decimal place.
		sql("insert into t_bd_measureunit(fid,fprecisiontype,fprecision) values(?,?,?)", base, "2", 1);
		long same = DataStore.newId();
		long other = DataStore.newId();
		String insert = "insert into t_test_resource(fentryid,fmaterialid,funitid,fbaseunitid,fqty,fbaseqty,fuseqty)"
				+ " values(?,?,?,?,?,?,?)";
		// Row same is already in the base unit, so its use quantity 5 carries over unchanged.
		sql(insert, same, 9L, base, base, 3, 3, 5);
		// Row other converts by its own 10 base per 3 units: 2 x 10 / 3 = 6.666..., expected as
		// 6.6, cut to one place rather than rounded to 6.7.
		sql(insert, other, 9L, box, base, 3, 10, 2);
		ResourceBaseQtyUpgradeService step = new ResourceBaseQtyUpgradeService() {
			{
				tableName = "t_test_resource";
				noBaseQtySql = "SELECT FENTRYID,FMATERIALID,FUNITID,FBASEUNITID,FQTY,FBASEQTY,SRCFIELD_KEY FROM "
						+ "t_test_resource WHERE FENTRYID IN ( ENTRYIDLIST_KEY )";
				srcFieldAndTarFieldMap.put("fuseqty", "fusebaseqty");
			}
		};

		assertTrue(step.doUpdate().isSuccess());
		assertEquals(List.of("5"), row("t_test_resource", "fentryid", same, "fusebaseqty"));
		assertEquals(List.of("6.6"), row("t_test_resource", "fentryid", other, "fusebaseqty"));
	}
}
