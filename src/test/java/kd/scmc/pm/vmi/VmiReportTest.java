/*
 * Tests of three VMI reports driven through ReportView: each test builds organisations, suppliers,
 * materials, transfer bills or settle records of its own, sets the filter fields (through report
 * in most cases), runs query and checks the rows, notifications, columns or the form a hyperlink
 * shows. The unit saved once in boot is shared by every transfer bill row. The org helper grants
 * the current user permission rows on the summary entity, on which the test opening the summary
 * with default organisations depends.
 */
package kd.scmc.pm.vmi;

import static kd.scmc.pm.HostFixture.n;
import static kd.scmc.pm.HostFixture.object;
import static kd.scmc.pm.HostFixture.row;
import static kd.scmc.pm.HostFixture.save;
import static kd.scmc.pm.HostFixture.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportColumn;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scmc.pm.HostFixture;
import kd.scmc.pm.report.ReportFixture;

/**
 * The VMI reports over the transfer bills and the settle records: the consumption summary per organisations,
 * supplier, material and unit (its material linking to the detail), the consumption detail of each transfer bill row
 * with what is still to be executed of it, and the settle detail of the successful records' rows priced by the
 * purchase-in bills they made.
 */
class VmiReportTest {

	/**
	 * Form ids of the summary, detail and settle detail reports; the summary id is also the entity
	 * type of the permission rows that org saves.
	 */
	private static final String SUM = "pm_vmi_consumrpt_new";
	private static final String DETAIL = "pm_vmi_condetail_new";
	private static final String SETTLE = "pm_vmi_settledetail_new";

	/**
	 * Saved in boot before any test runs and put on every transfer bill row, so rows differ only
	 * by organisation, supplier and material.
	 */
	private static DynamicObject unit;

	@BeforeAll
	static void boot() {
		HostFixture.boot();
		unit = saved("bd_measureunits", "number", "PCS-VMI-RPT");
	}

	/** A stock and purchasing organisation the current user may query the summary in. */
	private static DynamicObject org(String number) {
		DynamicObject org = saved("bos_org", "number", number, "name", number);
		// One permission row for each of the view types 05 and 02, for the current user on the
		// summary entity; the first summary test expects both invorg and purorg to default to this
		// organisation.
		for (String viewType : new String[] { "05", "02" }) {
			saved("perm_userorg", "user", RequestContext.get().getCurrUserId(), "org", org, "viewtype", viewType,
					"entitytype", SUM);
		}
		return org;
	}

	/** An audited transfer bill of today: rows of material, quantity, joined and executed quantity. */
	private static DynamicObject transferBill(String billNo, DynamicObject org, DynamicObject supplier,
			Object... materialQtys) {
		// Audited (status C) and dated now, so a report range of today covers it; the one
		// organisation is both the stock and the purchasing one.
		DynamicObject bill = object("pm_transferbill", "billno", billNo, "org", org, "purorg", org, "billstatus", "C",
				"biztime", TimeServiceHelper.now(), "srcbillform", saved("bos_entityobject", "id", "im_materialreqoutbill",
						"number", "im_materialreqoutbill"));
		// The varargs come in groups of four (material, quantity, joined, executed quantity), read
		// as strings; a shorter last group would index past the array.
		for (int i = 0; i < materialQtys.length; i += 4) {
			row(bill, "billentry", "material", materialQtys[i], "supplier", supplier, "unit", unit, "qty",
					n((String) materialQtys[i + 1]), "joinqty", n((String) materialQtys[i + 2]), "excutedqty",
					n((String) materialQtys[i + 3]));
		}
		return save(bill);
	}

	/**
	 * Opens the report filtered on the one organisation as stock and purchasing organisation and
	 * on today alone as start and end date, the fields the summary test of missing values shows a
	 * query needs.
	 */
	private static ReportView report(String formId, DynamicObject org) {
		ReportView view = ReportView.open(formId);
		view.getModel().setValue("invorg", new Object[] { org.getPkValue() });
		view.getModel().setValue("purorg", new Object[] { org.getPkValue() });
		view.getModel().setValue("startdate", TimeServiceHelper.now());
		view.getModel().setValue("enddate", TimeServiceHelper.now());
		return view;
	}

	private static String qty(DynamicObject row, String field) {
		// Strips trailing zeros so a stored 10.0000 compares as "10", and toPlainString keeps 1E+1
		// from showing in exponent form.
		return row.getBigDecimal(field).stripTrailingZeros().toPlainString();
	}

	private static List<Object> materials(List<DynamicObject> rows) {
		// Keeps the rows' order, so a comparison with a list also checks the order of the
		// materials.
		return rows.stream().map(row -> row.get("entry_material.id")).collect(Collectors.toList());
	}

	@Test
	void theSummaryAddsUpTheTransferredQuantitiesOfEachMaterial() {
		DynamicObject org = org("ORG-VMI-SUM");
		DynamicObject supplier = ReportFixture.master("bd_supplier", "S-VMI-SUM");
		DynamicObject bolts = VmiFixture.material("M-VMI-SUM-1");
		DynamicObject nuts = VmiFixture.material("M-VMI-SUM-2");
		// Nuts come as 4 and 6 and bolts as 10, so each material sums to 10 expected; the nuts'
		// executed quantities 1 and 5 sum to 6.
		transferBill("TB-SUM-1", org, supplier, nuts, "4", "1", "1", bolts, "10", "3", "2");
		transferBill("TB-SUM-2", org, supplier, nuts, "6", "0", "5");

		RequestContext user = RequestContext.get();
		// The summary is opened with the organisation as working organisation of the same user, so
		// its defaults take it; finally puts the original context back even if open throws.
		RequestContext.set(new RequestContext(user.getCurrUserId(), (Long) org.getPkValue()));
		ReportView view;
		try {
			view = ReportView.open(SUM);
		} finally {
			RequestContext.set(user);
		}
		for (String orgField : new String[] { "invorg", "purorg" }) {
			assertEquals(List.of(org.getPkValue()), view.getModel().getDataEntity().getDynamicObjectCollection(orgField)
					.stream().map(row -> row.get("fbasedataid.id")).collect(Collectors.toList()), "the working organisation");
		}
		assertTrue(view.query(), view.getNotifications().toString());

		List<DynamicObject> rows = view.getRows();
		// Bolts are expected before nuts although the nuts row comes first in TB-SUM-1, so the
		// report orders rows by its dimensions, not by bill rows.
		assertEquals(List.of(bolts.getPkValue(), nuts.getPkValue()), materials(rows), "in the order of the dimensions");
		assertEquals("10", qty(rows.get(0), "expqty"));
		assertEquals("10", qty(rows.get(1), "expqty"));
		assertEquals("6", qty(rows.get(1), "excutedqty"));
	}

	@Test
	void theSummaryTakesTheChosenSuppliersOnlyAndItsMaterialOpensTheDetail() {
		DynamicObject org = org("ORG-VMI-SUM2");
		DynamicObject supplier = ReportFixture.master("bd_supplier", "S-VMI-SUM2");
		DynamicObject other = ReportFixture.master("bd_supplier", "S-VMI-SUM3");
		DynamicObject bolts = VmiFixture.material("M-VMI-SUM-3");
		transferBill("TB-SUM-3", org, supplier, bolts, "2", "0", "0");
		// The same material under another supplier with 7; the supplier filter set below must
		// leave only the row of 2.
		transferBill("TB-SUM-4", org, other, bolts, "7", "0", "0");
		ReportView view = report(SUM, org);
		view.getModel().setValue("supplier", new Object[] { supplier.getPkValue() });
		assertTrue(view.query());
		assertEquals("2", qty(view.getRows().get(0), "expqty"));
		assertEquals(1, view.getRows().size());

		// Clicking the material of the first row shows the detail report, handing it the row's
		// material, supplier and stock organisation and a marker parameter in the custom params.
		view.clickHyperLink("entry_material", 0);

		ReportShowParameter shown = (ReportShowParameter) view.getShownForms().get(0);
		assertEquals(DETAIL, shown.getFormId());
		Map<String, Object> params = shown.getCustomParams();
		assertEquals(bolts.getPkValue(), params.get("material"));
		assertEquals(supplier.getPkValue(), params.get("supplier"));
		assertEquals(org.getPkValue(), params.get("invorg"));
		assertEquals("hyperlinkFromSumPpt", params.get("hyperlinkFromSumPpt"));
	}

	@Test
	void theSummaryNeedsOrganisationsAndDatesAndItsLookupsAStockOrganisation() {
		DynamicObject org = org("ORG-VMI-SUM4");
		ReportView view = report(SUM, org);
		view.getModel().setValue("supplier", new Object[] { ReportFixture.master("bd_supplier", "S-VMI-SUM4").getPkValue() });
		// Clearing the stock organisation must also empty the supplier set just before it.
		view.getModel().setValue("invorg", null);
		assertTrue(view.getModel().getDataEntity().getDynamicObjectCollection("supplier").isEmpty(),
				"a new stock organisation clears the supplier");
		assertFalse(view.query());
		// The warehouse lookup gives null without a stock organisation and adds the second stock
		// organisation notice expected below, after the one of the failed query.
		assertNull(view.beforeF7Select("warehouse", -1));

		view.getModel().setValue("invorg", new Object[] { org.getPkValue() });
		view.getModel().setValue("purorg", null);
		assertFalse(view.query());
		view.getModel().setValue("purorg", new Object[] { org.getPkValue() });
		// Each failed query adds one notice, so the three queries and the lookup give the four
		// messages in that order.
		view.getModel().setValue("enddate", null);
		assertFalse(view.query());
		assertEquals(List.of("请选择库存组织。", "请选择库存组织。", "请选择采购组织。", "请选择日期。"), view.getNotifications());
	}

	@Test
	void theDetailShowsWhatIsStillToBeExecutedOfEachRow() {
		DynamicObject org = org("ORG-VMI-DET");
		DynamicObject supplier = ReportFixture.master("bd_supplier", "S-VMI-DET");
		DynamicObject bolts = VmiFixture.material("M-VMI-DET-1");
		DynamicObject nuts = VmiFixture.material("M-VMI-DET-2");
		// The bolts row has 10 transferred and 4 executed, so 6 remain; filtering on this bill and
		// on bolts keeps out the nuts row and the bolts of TB-DET-2.
		DynamicObject bill = transferBill("TB-DET-1", org, supplier, bolts, "10", "0", "4", nuts, "3", "0", "3");
		transferBill("TB-DET-2", org, supplier, bolts, "5", "0", "0");

		ReportView view = report(DETAIL, org);
		view.getModel().setValue("transferbillno", new Object[] { bill.getPkValue() });
		view.getModel().setValue("material", new Object[] { bolts.getPkValue() });
		assertTrue(view.query());

		List<DynamicObject> rows = view.getRows();
		assertEquals(1, rows.size());
		assertEquals("TB-DET-1", rows.get(0).getString("billno"));
		assertEquals("6", qty(rows.get(0), "remainexcutedqty"));
		// The billno column must be a hyperlink so a row can open its transfer bill.
		assertTrue(view.getReportList().getColumns().stream().anyMatch(column -> "billno".equals(column.getFieldKey())
				&& ((ReportColumn) column).isHyperlink()), "a bill number links to its bill");
	}

	@Test
	void theSettleDetailPricesTheSuccessfulRecordsByTheirPurchaseInBills() {
		DynamicObject org = org("ORG-VMI-SET");
		DynamicObject bolts = VmiFixture.material("M-VMI-SET-1");
		DynamicObject purIn = object("im_purinbill", "billno", "PI-VMI-SET");
		// The purchase-in row prices 4 at 2.5 with tax, 10 in all; records point at it by bill id
		// and row id.
		row(purIn, "billentry", "material", bolts, "qty", n("4"), "priceandtax", n("2.5"), "amountandtax", n("10"));
		save(purIn);
		Object purInRowId = purIn.getDynamicObjectCollection("billentry").get(0).getPkValue();
		// Result A with 3 settled and linked to the purchase-in bill: expected in the report and
		// priced.
		record(org, bolts, "A", "R-VMI-SET-1", "3", purIn.getPkValue(), purInRowId);
		// Result B is not a successful record, so this one must not show although it links the
		// same bill.
		record(org, bolts, "B", "R-VMI-SET-2", "3", purIn.getPkValue(), purInRowId);
		// Ids 0 link no purchase-in bill, yet the successful record still shows, unpriced.
		record(org, bolts, "A", "R-VMI-SET-3", "2", 0L, 0L);

		ReportView view = report(SETTLE, org);
		assertTrue(view.query());

		List<DynamicObject> rows = view.getRows();
		assertEquals(List.of("R-VMI-SET-1", "R-VMI-SET-3"), rows.stream().map(row -> row.getString("billno"))
				.sorted().collect(Collectors.toList()), "the successful records only");
		DynamicObject priced = rows.stream().filter(row -> "R-VMI-SET-1".equals(row.getString("billno"))).findFirst().get();
		assertEquals("2.5", qty(priced, "priceandtax"));
		// The amount is 3 settled times 2.5, that is 7.5, taken from the record's quantity and not
		// from the purchase-in row's 10.
		assertEquals("7.5", qty(priced, "amountandtax"), "the price of the settled quantity");
		// The transfer bill number comes from the row's srcbillnumber, which record sets to "TB-"
		// plus the record's number.
		assertEquals("TB-R-VMI-SET-1", priced.getString("transferbillno"));
		assertEquals(bolts.getPkValue(), priced.get("entry_material.id"));
		DynamicObject unpriced = rows.stream().filter(row -> "R-VMI-SET-3".equals(row.getString("billno"))).findFirst()
				.get();
		// compareTo ignores scale, so 0 and 0.00 both pass.
		assertEquals(0, BigDecimal.ZERO.compareTo(unpriced.getBigDecimal("amountandtax")), "no purchase-in bill, no amount");
		// purinbillid is on the record rows but must not turn into a report column.
		assertFalse(view.getReportList().getColumns().stream().anyMatch(column -> "purinbillid".equals(column.getFieldKey())),
				"only the columns of the report are shown");
	}

	/** A settle record of today, of the result, with one row of the material and settled quantity. */
	private static void record(DynamicObject org, DynamicObject material, String result, String billNo, String qty,
			Object purInId, Object purInRowId) {
		// Record and settle organisation are the same one and settledate is now, so the report
		// range of today covers the record.
		DynamicObject record = object("pm_vmisettlerecord", "billno", billNo, "org", org, "recorg", org, "settleresult",
				result, "settledate", new Date());
		// The row points at source row 1 of bill "TB-" plus the record number and at the
		// purchase-in bill and row given, 0 for none.
		row(record, "billentry", "material", material.getPkValue(), "qty", n(qty), "srcbillnumber", "TB-" + billNo,
				"srcbillentryseq", 1, "purinbillid", purInId, "purinbillentryid", purInRowId);
		save(record);
	}
}
