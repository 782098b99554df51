/*
 * Tests the open-order report: audited February orders are saved with ordered, received and
 * inbound quantities per line, and the report's open quantities, sum rows, column visibility and
 * filter defaults are checked. The unit saved in boot serves as both base unit and order unit, so
 * base and order quantities carry the same numbers. report() sets the organisation and the
 * February range, and openOf reads one material's value from the rows as a plain string.
 */
package kd.scmc.pm.report;

import static kd.scmc.pm.HostFixture.object;
import static kd.scmc.pm.HostFixture.row;
import static kd.scmc.pm.HostFixture.save;
import static kd.scmc.pm.HostFixture.saved;
import static kd.scmc.pm.report.ReportFixture.date;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.ComboEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.ReportShowParameter;
import kd.scmc.pm.HostFixture;

/**
 * The open orders: the quantities of the order lines per material and unit, what is still open of them (ordered
 * less received, or less put in stock), the lines with nothing open left out where the filter says so.
 */
class OpenOrderReportTest {

	private static final String FORM = "pm_openorderbillrpt_new";

	private static DynamicObject unit;

	@BeforeAll
	static void boot() {
		HostFixture.boot();
		// One unit saved once and used as both baseunit and unit on every line.
		unit = saved("bd_measureunits", "number", "PCS-OPEN");
	}

	/**
	 * materialQtys comes in groups of four: material, then ordered, received and inbound
	 * quantities as Strings; any other type fails the cast with ClassCastException.
	 */
	private static void order(DynamicObject org, Object... materialQtys) {
		DynamicObject bill = object("pm_purorderbill", "org", org, "billstatus", "C", "biztime", date("2025-02-10"));
		for (int i = 0; i < materialQtys.length; i += 4) {
			// Each number is written to both the base and the order-unit field, so openbaseqty and
			// openqty would agree.
			row(bill, "billentry", "material", materialQtys[i], "baseunit", unit, "unit", unit, "baseqty",
					new BigDecimal((String) materialQtys[i + 1]), "receivebaseqty", new BigDecimal((String) materialQtys[i + 2]),
					"invbaseqty", new BigDecimal((String) materialQtys[i + 3]), "qty", new BigDecimal((String) materialQtys[i + 1]),
					"receiveqty", new BigDecimal((String) materialQtys[i + 2]), "invqty", new BigDecimal((String) materialQtys[i + 3]));
		}
		save(bill);
	}

	private static ReportView report(DynamicObject org) {
		ReportView view = ReportView.open(FORM);
		view.getModel().setValue("headorg", new Object[] { org.getPkValue() });
		view.getModel().setValue("startdate", date("2025-02-01"));
		view.getModel().setValue("enddate", date("2025-02-28"));
		return view;
	}

	/**
	 * Rows are matched on the material's master id, and trailing zeros are stripped so that 6.0000
	 * reads "6". The result is null when no row has that material.
	 */
	private static String openOf(List<DynamicObject> rows, DynamicObject material, String field) {
		return rows.stream().filter(row -> material.get("masterid.id").equals(row.get("material.id")))
				.map(row -> row.getBigDecimal(field).stripTrailingZeros().toPlainString()).findFirst().orElse(null);
	}

	@Test
	void theOpenQuantitiesOfEachMaterialAreWhatIsNotReceivedYet() {
		DynamicObject org = ReportFixture.org("ORG-OPEN", FORM);
		DynamicObject bolts = ReportFixture.material("M-OPEN-1");
		DynamicObject nuts = ReportFixture.material("M-OPEN-2");
		DynamicObject done = ReportFixture.material("M-OPEN-3");
		// Bolts has two lines: 10 ordered with 4 received and 1 inbound, and 5 ordered with all 5
		// received and inbound.
		order(org, bolts, "10", "4", "1", nuts, "3", "0", "0");
		// Every quantity of done's line is complete, so nothing of it is open.
		order(org, bolts, "5", "5", "5", done, "2", "2", "2");

		ReportView view = report(org);
		// Filter "A" is the setting under which the rows with nothing open are expected to drop
		// out.
		view.getModel().setValue("filtercondition", "A");
		// The notifications are the failure message, so a refused query shows why.
		assertTrue(view.query(), view.getNotifications().toString());

		List<DynamicObject> rows = view.getRows();
		assertEquals(2, rows.size());
		// Open by received: (10 - 4) + (5 - 5) = 6.
		assertEquals("6", openOf(rows, bolts, "openbaseqty"));
		assertEquals("3", openOf(rows, nuts, "openbaseqty"));
		// Done is absent, so only two rows remain.
		assertNull(openOf(rows, done, "openbaseqty"));
		assertTrue(view.getReportList().getColumns().stream().anyMatch(
				column -> "openqty".equals(column.getFieldKey()) && ((ReportColumn) column).isHide()));

		// Standard B measures against inbound: (10 - 1) + (5 - 5) = 9.
		view.getModel().setValue("opencalcstandard", "B");
		assertTrue(view.query());
		assertEquals("9", openOf(view.getRows(), bolts, "openbaseqty"));
	}

	@Test
	void aSumRowFollowsTheRowsOfEachMaterial() {
		DynamicObject org = ReportFixture.org("ORG-OPEN-S", FORM);
		DynamicObject bolts = ReportFixture.material("M-OPEN-S1");
		DynamicObject nuts = ReportFixture.material("M-OPEN-S2");
		// Nuts: 7 ordered, 1 received, so 6 open. Bolts: 10 ordered, 4 received, so 6 open.
		order(org, nuts, "7", "1", "0", bolts, "10", "4", "0");
		ReportView view = report(org);
		view.getModel().setValue("sumkeycols", "material");
		// After the choice, the sumkeycols combo offers only "material".
		assertEquals(List.of("material"), ((ComboEdit) view.getControl("sumkeycols")).getComboItems().stream()
				.map(item -> item.getValue()).collect(Collectors.toList()));
		assertTrue(view.query());

		List<DynamicObject> rows = view.getRows();
		// rowtype 0 is a detail row and 1 is the sum row after it, one pair per material.
		assertEquals(List.of(0, 1, 0, 1), rows.stream().map(row -> row.getInt("rowtype")).collect(Collectors.toList()));
		// The sum row directly follows the detail rows of the same material.
		assertEquals(rows.get(0).get("material.id"), rows.get(1).get("material.id"));
		assertEquals("6", rows.stream().filter(row -> row.getInt("rowtype") == 1
				&& row.get("material.id").equals(bolts.get("masterid.id"))).findFirst().get().getBigDecimal("openbaseqty")
				.stripTrailingZeros().toPlainString());
	}

	@Test
	void openedFromABillTheFilterGetsTheFormsColumns() {
		ReportShowParameter parameter = new ReportShowParameter();
		parameter.setFormId(FORM);
		ReportQueryParam queryParam = new ReportQueryParam();
		// The custom parameter isFormBill = "1" is the input this test checks the form's response
		// to.
		queryParam.getCustomParam().put("isFormBill", "1");
		parameter.setReportQueryParam(queryParam);
		ReportView view = (ReportView) FormView.open(parameter);
		// Opening fills the filter of the same queryParam object that the caller passed in, which
		// is why it can be read back here.
		assertEquals("material", queryParam.getFilter().getValue("showkeycols"));
		assertTrue(queryParam.getFilter().containProp("showtotalqty"));
		assertEquals("A", view.getModel().getValue("opencalcstandard"));
	}

	@Test
	void aQueryNeedsAnOrganisationAndTheSupplierLookupOneToo() {
		ReportView view = report(ReportFixture.org("ORG-OPEN-V", FORM));
		view.getModel().setValue("headorg", null);
		assertFalse(view.query());
		// With no organisation, the supplier lookup returns null and adds the same message. The
		// list holds exactly these two, so the refused query and the lookup add one message each.
		assertNull(view.beforeF7Select("headsupplier", -1));
		assertEquals(List.of("请选择采购组织。", "请选择采购组织。"), view.getNotifications());
	}
}
