/*
 * Exercises the refund application form's field cascades in the host. Setting a header or row
 * field on the model recalculates the owner, payment organisation, discount or amounts, and the
 * tests read these back at once from the same model. A consignment business type and a supplier
 * are saved once for the class and shared by every test, so a test that needs its own supplier or
 * company saves it under a separate number. The last two tests reopen a stored bill in view mode
 * and import a bill from plain maps, then check what the form shows or what was saved.
 */
package kd.scmc.pm.formplugin.refund;

import static kd.scmc.pm.HostFixture.n;
import static kd.scmc.pm.HostFixture.object;
import static kd.scmc.pm.HostFixture.open;
import static kd.scmc.pm.HostFixture.reference;
import static kd.scmc.pm.HostFixture.row;
import static kd.scmc.pm.HostFixture.save;
import static kd.scmc.pm.HostFixture.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.pm.HostFixture;

/**
 * The refund application form: who owns its rows (the supplier on a consignment refund, else an organisation), the
 * payment organisation, gifts and their batch fill, the address lookups, and the import of refund applications.
 */
class PurRefundApplyFormTest {

	/**
	 * A business type whose category marks a consignment refund; the rows of such a refund are
	 * owned by the bill's supplier.
	 */
	private static DynamicObject vmi;
	/**
	 * The supplier shared by the consignment, address and import tests; the import refers to it by
	 * its number.
	 */
	private static DynamicObject supplier;

	@BeforeAll
	static void boot() {
		HostFixture.boot();
		vmi = saved("bd_biztype", "number", "VMI-RF", "bizcategory", "VMI");
		supplier = saved("bd_supplier", "number", "S-RF");
	}

	/**
	 * Returns the id of a row's owner, or null when the row has none, so assertions compare ids
	 * rather than objects.
	 */
	private static Object owner(IDataModel model, int row) {
		DynamicObject owner = (DynamicObject) model.getValue("owner", row);
		return owner == null ? null : owner.getPkValue();
	}

	/**
	 * Compares by value, not scale, so an expected "100" matches an actual 100.00; on failure the
	 * message shows both.
	 */
	private static void assertAmount(String expected, Object actual) {
		assertEquals(0, n(expected).compareTo((BigDecimal) actual), () -> expected + " <> " + actual);
	}

	@Test
	void aConsignmentRefundsRowsAreOwnedByItsSupplier() {
		FormView view = open("pm_purrefundapplybill");
		IDataModel model = view.getModel();
		model.setValue("biztype", vmi.getPkValue());
		model.setValue("supplier", supplier.getPkValue());

		// The row is created while the first supplier is set. Changing the supplier afterwards
		// must move the owner of this existing row to the new supplier.
		int row = model.createNewEntryRow("billentry");
		DynamicObject other = saved("bd_supplier", "number", "S-RF2");
		model.setValue("supplier", other.getPkValue());
		// Binding the data refreshes the enabled states that the last two assertions read.
		view.bindData();

		assertEquals("bd_supplier", model.getValue("ownertype", row));
		assertEquals(other.getPkValue(), owner(model, row));
		assertEquals(Boolean.FALSE, view.isEnabled("owner", row));
		assertEquals(Boolean.FALSE, view.isEnabled("paymode"));
	}

	@Test
	void anOrgOwnedRowIsOwnedByTheDemandCompanyAndPaidByTheSettlersPayer() {
		DynamicObject company = saved("bos_org", "number", "CO-RF", "fisaccounting", true);
		DynamicObject demand = saved("bos_org", "number", "DEM-RF", "parent", company);
		DynamicObject stock = saved("bos_org", "number", "INV-RF");
		DynamicObject payer = saved("bos_org", "number", "PAY-RF");
		// Two relations start from the company: one to the stock organisation and a default one to
		// the payer. The payment organisation is expected to follow the default one.
		saved("bos_org_biz", "fromorg", company, "fromviewtype", "10", "toorg", stock, "toviewtype", "05");
		saved("bos_org_biz", "fromorg", company, "fromviewtype", "10", "toorg", payer, "toviewtype", "08",
				"isdefault", true);
		IDataModel model = open("pm_purrefundapplybill").getModel();
		int row = model.createNewEntryRow("billentry");
		model.setValue("ownertype", "bos_org", row);

		// The three organisations are set in this order. The owner ends up as the demand
		// organisation's parent company, and the payer comes from the settling company's default
		// relation.
		model.setValue("entryinvcorg", stock.getPkValue(), row);
		model.setValue("entryreqorg", demand.getPkValue(), row);
		model.setValue("entrysettleorg", company.getPkValue(), row);

		assertEquals(company.getPkValue(), owner(model, row));
		assertEquals(payer.getPkValue(), ((DynamicObject) model.getValue("entrypayorg", row)).getPkValue());
	}

	@Test
	void eachRowTakesThePayerOfItsOwnSettlerAndTheSupplierOwnsOnlyTheSupplierOwnedRows() {
		DynamicObject company = saved("bos_org", "number", "CO-RF3", "fisaccounting", true);
		DynamicObject payer = saved("bos_org", "number", "PAY-RF3");
		saved("bos_org_biz", "fromorg", company, "fromviewtype", "10", "toorg", payer, "toviewtype", "08",
				"isdefault", true);
		IDataModel model = open("pm_purrefundapplybill").getModel();
		int orgOwned = model.createNewEntryRow("billentry");
		int supplierOwned = model.createNewEntryRow("billentry");
		model.setValue("ownertype", "bos_org", orgOwned);
		model.setValue("ownertype", "bd_supplier", supplierOwned);
		// Only the organisation-owned row gets an owner here. The supplier-owned row must take the
		// supplier set on the header afterwards.
		model.setValue("owner", company.getPkValue(), orgOwned);

		model.setValue("entrysettleorg", company.getPkValue(), orgOwned);
		model.setValue("supplier", supplier.getPkValue());

		assertEquals(payer.getPkValue(), ((DynamicObject) model.getValue("entrypayorg", orgOwned)).getPkValue());
		// A supplier-owned row gets no payment organisation, even though the header supplier
		// changed.
		assertNull(model.getValue("entrypayorg", supplierOwned));
		assertEquals(company.getPkValue(), owner(model, orgOwned));
		assertEquals(supplier.getPkValue(), owner(model, supplierOwned));
	}

	@Test
	void aGiftIsWhollyDiscountedAndKeptOutOfABatchFill() {
		FormView view = open("pm_purrefundapplybill");
		IDataModel model = view.getModel();
		for (int i = 0; i < 3; i++) {
			int row = model.createNewEntryRow("billentry");
			model.setValue("qty", n("2"), row);
		}
		// Row 1 is the gift, priced at 10 before the fill.
		model.setValue("priceandtax", n("10"), 1);
		model.setValue("ispresent", true, 1);
		((EntryGrid) view.getControl("billentry")).focus(0, "priceandtax");
		model.setValue("priceandtax", n("5"), 0);

		view.invokeOperation("batchfillentry");

		// The gift row is discounted in full at rate 100. Its amount with tax stays 0 even though
		// the fill gave it price 5, while row 2 simply takes 5.
		assertEquals("A", model.getValue("discounttype", 1));
		assertAmount("100", model.getValue("discountrate", 1));
		assertAmount("5", model.getValue("priceandtax", 2));
		assertAmount("5", model.getValue("priceandtax", 1));
		assertAmount("0", model.getValue("amountandtax", 1));
	}

	@Test
	void theAddressLookupsNeedTheirSupplierAndAViewedRefundKeepsItsType() {
		DynamicObject stored = save(object("pm_purrefundapplybill", "org", HostFixture.currentOrg()));
		BillShowParameter parameter = new BillShowParameter();
		parameter.setFormId("pm_purrefundapplybill");
		parameter.setPkId(stored.getPkValue());
		// The bill is opened in view mode, where the business type must be locked.
		parameter.setStatus(OperationStatus.VIEW);
		FormView view = FormView.open(parameter);

		// The first click has no supplier and must only notify. The second click, after the
		// supplier is set, must open exactly one form.
		view.click("address");
		view.getModel().setValue("supplier", supplier.getPkValue());
		view.click("address");

		assertEquals(Boolean.FALSE, view.isEnabled("biztype"));
		assertEquals(List.of("请先选择供应商"), view.getNotifications());
		assertEquals(1, view.getShownForms().size());
	}

	@Test
	void anImportedConsignmentRefundTakesTheTypesDefaultsAndTheSupplierAsOwner() {
		DynamicObject lineType = saved("bd_linetype", "number", "LT-RF");
		DynamicObject bizType = object("bd_biztype", "number", "VMI-RF2", "bizcategory", "VMI");
		// The business type's default line type must reach the imported row.
		row(bizType, "entryentity", "linetype", lineType, "isdefault", true);
		save(bizType);
		DynamicObject type = saved("bos_billtype", "number", "BT-RF");
		DynamicObject parameter = object("pm_billtypeparameter", "formid", "pm_purrefundapplybill", "billtype", type);
		// This bill type parameter links the refund form and the bill type to a default business
		// type. An import that names only the bill type therefore gets this consignment business
		// type.
		row(parameter, "entryentity", "biztype", bizType, "isdefault", true);
		save(parameter);
		saved("bd_materialpurchaseinfo", "number", "M-RF", "masterid", saved("bd_material", "number", "M-RF"));
		Map<String, Object> line = new HashMap<>();
		line.put("material", reference("M-RF"));
		line.put("qty", n("3"));
		line.put("priceandtax", n("4"));
		Map<String, Object> bill = new HashMap<>();
		bill.put("billtype", reference("BT-RF"));
		bill.put("supplier", reference("S-RF"));
		bill.put("billentry", List.of(line));

		// One result comes back per imported bill, and the single bill here is at index 0.
		OperationResult result = open("pm_purrefundapplybill").importData(List.of(bill)).get(0);

		assertTrue(result.isSuccess(), () -> result.getAllErrorOrValidateInfo().toString());
		DynamicObject imported = BusinessDataServiceHelper.loadSingle(result.getSuccessPkIds().get(0),
				"pm_purrefundapplybill");
		DynamicObject entry = imported.getDynamicObjectCollection("billentry").get(0);
		assertEquals(bizType.getPkValue(), imported.getDynamicObject("biztype").getPkValue());
		assertEquals(lineType.getPkValue(), entry.getDynamicObject("linetype").getPkValue());
		assertEquals("bd_supplier", entry.getString("ownertype"));
		assertEquals(supplier.getPkValue(), entry.getDynamicObject("owner").getPkValue());
		// The total is 3 × 4 = 12, from the one imported row.
		assertEquals(0, n("12").compareTo(imported.getBigDecimal("totalallamount")));
		assertNull(imported.get("paymode"));
	}
}
