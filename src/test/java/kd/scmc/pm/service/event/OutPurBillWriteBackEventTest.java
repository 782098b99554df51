/*
 * Checks how purchase requisition and order changes write figures back to a manufacturing order
 * row held in t_om_mftorderentry_e. mftRow inserts such a row through plain SQL on the scm route
 * with both figures at zero. bill() saves a bill whose single row points at it. takeEffect saves a
 * change of that bill's first row and runs bizvalid on the change, and figure reads a column back
 * for the assertions.
 */
package kd.scmc.pm.service.event;

import static kd.scmc.pm.HostFixture.n;
import static kd.scmc.pm.HostFixture.object;
import static kd.scmc.pm.HostFixture.operate;
import static kd.scmc.pm.HostFixture.row;
import static kd.scmc.pm.HostFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.DataStore;
import kd.scmc.pm.HostFixture;

/**
 * Requisition and order changes taking effect write what purchasing pushed of manufacturing order rows back to
 * them.
 */
class OutPurBillWriteBackEventTest {

	@BeforeAll
	static void boot() {
		HostFixture.boot();
	}

	/** A manufacturing order row's purchase figures, kept by the outsourcing app. */
	private static long mftRow() {
		// A fresh id per call keeps each test's figures on its own row.
		long id = DataStore.newId();
		DB.execute(DBRoute.of("scm"),
				"insert into t_om_mftorderentry_e (fentryid, fpurpushqty, fpurauditqty) values (?, 0, 0)",
				new Object[] { id });
		return id;
	}

	private static BigDecimal figure(long mftRow, String column) {
		// try-with-resources closes the DataSet. next() expects the row to exist, which mftRow
		// ensures.
		try (DataSet rows = DB.queryDataSet("test", DBRoute.of("scm"),
				"select " + column + " from t_om_mftorderentry_e where fentryid = ?", new Object[] { mftRow })) {
			return rows.next().getBigDecimal(column);
		}
	}

	/** A bill of a row of the manufacturing order row. */
	private static DynamicObject bill(String entity, long mftRow, String status, String qty) {
		DynamicObject bill = object(entity, "billstatus", status);
		// mftorderid is a fixed 7. Only mftorderentryid ties the bill row to the inserted row, and
		// qty and baseqty are given the same value.
		row(bill, "billentry", "srcbillentity", "om_mftorder", "mftorderid", 7L, "mftorderentryid", mftRow, "qty",
				n(qty), "baseqty", n(qty));
		return save(bill);
	}

	/** A change of the bill's rows that takes effect. */
	private static void takeEffect(String changeEntity, DynamicObject bill) {
		DynamicObject change = object(changeEntity);
		// entrysrcid carries the primary key of the bill's first row, so the bill must be saved
		// before this line.
		row(change, "billentry", "entrysrcid", bill.getDynamicObjectCollection("billentry").get(0).getPkValue());
		// The change is saved first, and bizvalid then runs on the saved object.
		operate("bizvalid", changeEntity, save(change));
	}

	@Test
	void aRequisitionChangeWritesWhatTheRequisitionsOfItsManufacturingOrderRowAskFor() {
		long mftRow = mftRow();
		// Only this requisition is changed, yet the expected push figure of 5 is 3 + 2, counting
		// the status "A" requisition too.
		DynamicObject changed = bill("pm_purapplybill", mftRow, "C", "3");
		bill("pm_purapplybill", mftRow, "A", "2");

		takeEffect("pm_xpurapplybill", changed);

		assertEquals(0, n("5").compareTo(figure(mftRow, "fpurpushqty")));
		// A requisition change leaves the audit figure at its inserted zero.
		assertEquals(0, BigDecimal.ZERO.compareTo(figure(mftRow, "fpurauditqty")));
	}

	@Test
	void anOrderChangeWritesWhatTheOrdersPushedAndWhatItsAuditedRowsBuy() {
		long mftRow = mftRow();
		DynamicObject changed = bill("pm_purorderbill", mftRow, "C", "4");
		bill("pm_purorderbill", mftRow, "A", "1");
		// A second manufacturing order row with its own order. Its audit figure must stay at zero
		// although a change of that order also takes effect.
		long untouched = mftRow();
		DynamicObject saved = bill("pm_purorderbill", untouched, "A", "6");

		takeEffect("pm_xspurorderbill", changed);
		takeEffect("pm_xspurorderbill", saved);

		// The push figure is 4 + 1 over both orders of the row, while the audit figure of 4 comes
		// only from the status "C" order.
		assertEquals(0, n("5").compareTo(figure(mftRow, "fpurpushqty")));
		assertEquals(0, n("4").compareTo(figure(mftRow, "fpurauditqty")));
		assertEquals(0, BigDecimal.ZERO.compareTo(figure(untouched, "fpurauditqty")));
	}
}
