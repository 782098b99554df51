/*
 * Tests the receiving plan execution report by saving one audited order line with four delivery
 * plan rows, querying June 2025 and checking the counts, the finish rate and the column grouping.
 * plan() adds one delivery row under the line, with a received date or none. A second test checks
 * that the buyer lookup depends on a chosen purchase group, which is cleared when the organisation
 * is cleared.
 */
package kd.scmc.pm.report;

import static kd.scmc.pm.HostFixture.object;
import static kd.scmc.pm.HostFixture.row;
import static kd.scmc.pm.HostFixture.save;
import static kd.scmc.pm.HostFixture.saved;
import static kd.scmc.pm.report.ReportFixture.date;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.mvc.report.ReportView;
import kd.scmc.pm.HostFixture;

/**
 * The receiving plan execution: each delivery plan row of the period counted as received on time, late or not
 * finished, per supplier, material and buyer, with the share of the plans finished.
 */
class RecPlanReportTest {

	private static final String FORM = "pm_recplanrpt";

	@BeforeAll
	static void boot() {
		HostFixture.boot();
	}

	private static ReportView report(DynamicObject org) {
		ReportView view = ReportView.open(FORM);
		view.getModel().setValue("purorg", new Object[] { org.getPkValue() });
		view.getModel().setValue("startdate", date("2025-06-01"));
		view.getModel().setValue("enddate", date("2025-06-30"));
		return view;
	}

	/**
	 * Adds a purbillentry_deliver row under the order line; a null receivedDate leaves
	 * planreceivedate empty.
	 */
	private static void plan(DynamicObject line, String planDate, String planQty, String receivedDate, String received) {
		row(line, "purbillentry_deliver", "plandeliverdate", date(planDate), "planqty", new BigDecimal(planQty),
				"planreceivedate", receivedDate == null ? null : date(receivedDate), "planreceiveqty",
				new BigDecimal(received));
	}

	@Test
	void eachPlanCountsAsOnTimeLateOrUnfinished() {
		DynamicObject org = ReportFixture.org("ORG-RECPLAN", FORM);
		DynamicObject supplier = ReportFixture.master("bd_supplier", "S-RECPLAN");
		DynamicObject material = ReportFixture.material("M-RECPLAN");
		DynamicObject operator = saved("bd_operator", "operatornumber", "OP-RECPLAN");
		DynamicObject bill = object("pm_purorderbill", "org", org, "supplier", supplier, "operator", operator,
				"billstatus", "C", "closestatus", "A");
		DynamicObject line = row(bill, "billentry", "material", material, "rowclosestatus", "A", "rowterminatestatus",
				"A");
		// Due 06-10, received in full on 06-09: on time.
		plan(line, "2025-06-10", "10", "2025-06-09", "10");
		// Due 06-12, received in full on 06-15: late.
		plan(line, "2025-06-12", "5", "2025-06-15", "5");
		// Due 06-20, only 1 of 4 received and no date: unfinished.
		plan(line, "2025-06-20", "4", null, "1");
		// Due in July, outside the June period, so it is not counted.
		plan(line, "2025-07-20", "4", null, "0");
		save(bill);

		ReportView view = report(org);
		assertTrue(view.query());

		List<DynamicObject> rows = view.getRows();
		// One supplier, material and buyer give a single row.
		assertEquals(1, rows.size());
		DynamicObject result = rows.get(0);
		assertEquals(List.of(3, 1, 1, 1), List.of(result.getInt("planfield"), result.getInt("ontimefield"),
				result.getInt("outtimefield"), result.getInt("unfinishedfield")));
		// Finished means on time plus late: 2 / 3 = 66.67 with two decimals. equals also compares
		// scale, so the rate must come back with exactly two decimals.
		assertEquals(new BigDecimal("66.67"), result.getBigDecimal("finishratefield"));
		// The two finished counts sit as children under the finishedgroup column group.
		ReportColumnGroup finished = (ReportColumnGroup) view.getReportList().getColumns().stream()
				.filter(column -> "finishedgroup".equals(column.getFieldKey())).findFirst().get();
		assertEquals(List.of("ontimefield", "outtimefield"),
				finished.getChildren().stream().map(column -> column.getFieldKey()).collect(Collectors.toList()));
	}

	@Test
	void theBuyerIsChosenOnlyWithinAPurchaseGroup() {
		DynamicObject org = ReportFixture.org("ORG-RECPLAN-G", FORM);
		// A group of type CGZ created by the organisation, the kind this buyer filter works with.
		DynamicObject group = saved("bd_operatorgroup", "number", "G-RECPLAN", "createorg", org,
				"operatorgrouptype", "CGZ");
		ReportView view = report(org);
		// Without a group, the buyer field is disabled and its lookup returns null with a message.
		assertEquals(Boolean.FALSE, view.isEnabled("operator"));
		assertNull(view.beforeF7Select("operator", -1));
		assertEquals("请选择采购组。", view.getNotifications().get(view.getNotifications().size() - 1));

		view.getModel().setValue("operategroup", new Object[] { group.getPkValue() });
		assertEquals(Boolean.TRUE, view.isEnabled("operator"));
		// After a group is chosen, the buyer lookup carries a list filter.
		assertNotNull(view.beforeF7Select("operator", -1).getListFilterParameter().getFilter());

		view.getModel().setValue("purorg", null);
		// Clearing the organisation also clears the chosen groups.
		assertTrue(view.getModel().getDataEntity().getDynamicObjectCollection("operategroup").isEmpty());
		assertFalse(view.query());
		assertEquals("请选择采购组织。", view.getNotifications().get(view.getNotifications().size() - 1));
	}
}
