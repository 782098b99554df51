/*
 * Checks the source list form against a fixed unit setup: materials built here count in a
 * precision-0 piece and are bought in a precision-2 box of twelve pieces, so a base quantity is
 * the entered one times 12 unless the row's unit changes. Tests set values on entry rows of type A
 * (one material) or B (a material group), then read back derived fields, cleared values and the
 * view's notifications. Lookups are checked through the ListShowParameter the form prepares,
 * either by running its filters over stored records or by reading its first QFilter.
 */
package kd.scmc.pm.formplugin.basedata;

import static kd.scmc.pm.HostFixture.n;
import static kd.scmc.pm.HostFixture.object;
import static kd.scmc.pm.HostFixture.row;
import static kd.scmc.pm.HostFixture.save;
import static kd.scmc.pm.HostFixture.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.scmc.pm.HostFixture;

/**
 * The source list form (pm_sourcelist): what a row takes from its material, its quantities in base units, its
 * validity, and the lookups of its supplier and materials.
 */
class SourceListFormTest {

	/**
	 * Created once in boot and shared by every test; assertions compare primary keys against
	 * these.
	 */
	private static DynamicObject piece;
	private static DynamicObject box;

	@BeforeAll
	static void boot() {
		HostFixture.boot();
		piece = saved("bd_measureunits", "number", "SL-PCS", "precision", 0);
		box = saved("bd_measureunits", "number", "SL-BOX", "precision", 2);
	}

	/** A material counted in pieces and bought in boxes of twelve. */
	private static DynamicObject material(String number) {
		// The last argument is the conversion, so 10 boxes come to 120 pieces and 0.5 box to 6
		// pieces.
		return HostFixture.material(number, piece, box, "12");
	}

	/**
	 * Quantities are BigDecimal; tests compare them with compareTo, so 120 and 120.00 count as
	 * equal whatever scale the form uses.
	 */
	private static BigDecimal qty(IDataModel model, String field, int row) {
		return (BigDecimal) model.getValue(field, row);
	}

	@Test
	void aMaterialRowTakesTheMaterialsUnitsAndCountsItsQuantitiesInBaseUnits() {
		DynamicObject material = material("SL-M1");
		FormView view = HostFixture.open("pm_sourcelist");
		IDataModel model = view.getModel();
		model.createNewEntryRow("entryentity");
		model.setValue("type", "A", 0);

		// Choosing the material fills the master, base unit and purchase unit; the quantities set
		// after it are entered in boxes.
		model.setValue("material", material.getPkValue(), 0);
		model.setValue("maxbillqty", n("10"), 0);
		model.setValue("packingqty", n("0.5"), 0);

		assertEquals(material.getDynamicObject("masterid").getPkValue(),
				((DynamicObject) model.getValue("materialmasterid", 0)).getPkValue());
		assertEquals(piece.getPkValue(), ((DynamicObject) model.getValue("baseunit", 0)).getPkValue());
		assertEquals(box.getPkValue(), ((DynamicObject) model.getValue("purchaseunit", 0)).getPkValue());
		assertEquals(0, n("120").compareTo(qty(model, "maxbillbaseqty", 0)));
		assertEquals(0, n("6").compareTo(qty(model, "packingbaseqty", 0)));
		// The batch count is read as a Long, so the expected value is written 1L.
		assertEquals(1L, model.getValue("packagebatchqty", 0));
	}

	@Test
	void aGroupRowHasNoUnitsQuantitiesOrVmiAndABoughtUnitChangesTheBaseQuantities() {
		DynamicObject material = material("SL-M2");
		FormView view = HostFixture.open("pm_sourcelist");
		IDataModel model = view.getModel();
		model.createNewEntryRow("entryentity");
		model.setValue("type", "A", 0);
		model.setValue("material", material.getPkValue(), 0);
		model.setValue("minbillqty", n("2"), 0);

		// With the purchase unit set to piece the conversion is one to one, so 2 entered gives 2
		// base; the value is read now, before the type change resets the row.
		model.setValue("purchaseunit", piece.getPkValue(), 0);
		BigDecimal inPieces = qty(model, "minbillbaseqty", 0);
		model.setValue("isvmi", true, 0);
		// Turning the row into a group row clears both units, zeroes the entered quantity and
		// switches VMI off.
		model.setValue("type", "B", 0);

		assertEquals(0, n("2").compareTo(inPieces));
		assertNull(model.getValue("purchaseunit", 0));
		assertNull(model.getValue("baseunit", 0));
		assertEquals(0, BigDecimal.ZERO.compareTo(qty(model, "minbillqty", 0)));
		assertEquals(Boolean.FALSE, model.getValue("isvmi", 0));
	}

	@Test
	void rowsOfOneMaterialOrGroupMayNotOverlapAndTheirDatesRunForward() {
		DynamicObject material = material("SL-M3");
		DynamicObject group = saved("bd_materialgroup", "number", "SL-G");
		FormView view = HostFixture.open("pm_sourcelist");
		IDataModel model = view.getModel();
		// Rows 0 and 1 hold the same material, rows 2 and 3 the same group, and all start on
		// 2024-01-01.
		for (int row = 0; row < 4; row++) {
			model.createNewEntryRow("entryentity");
			model.setValue("type", row < 2 ? "A" : "B", row);
			model.setValue(row < 2 ? "material" : "materialsort", row < 2 ? material.getPkValue() : group.getPkValue(),
					row);
			model.setValue("effectdate", "2024-01-01", row);
		}

		// Row 0 is accepted; row 1, ending 2024-06-30, overlaps it and its expiry is cleared.
		model.setValue("expirydate", "2024-12-31", 0);
		model.setValue("expirydate", "2024-06-30", 1);
		// Row 2 repeats row 0's dates but is a group row, so it passes; row 3 overlaps row 2 and
		// is cleared.
		model.setValue("expirydate", "2024-12-31", 2);
		model.setValue("expirydate", "2024-03-31", 3);
		// Moving row 2's start past its own end of 2024-12-31 clears the start date instead.
		model.setValue("effectdate", "2025-01-01", 2);

		assertNull(model.getValue("expirydate", 1));
		assertNull(model.getValue("expirydate", 3));
		assertNull(model.getValue("effectdate", 2));
		// Rows are named 1-based, so rows 0 and 2 appear as row 1 and row 3; comparing the whole
		// list also shows no other notice was raised.
		assertEquals(List.of("当前输入的行与第1行有效期重叠，请重新输入。", "当前输入的行与第3行有效期重叠，请重新输入。",
				"生效日期要小于等于失效日期。"), view.getNotifications());
	}

	@Test
	void theLookupsOfferPurchaseSuppliersAndOnVmiRowsVmiMaterialsAndASelectionFillsRowsOfOneType() {
		DynamicObject first = material("SL-M4");
		DynamicObject second = material("SL-M5");
		// The two suppliers differ only in bizfunction, ",1," against ",2,".
		DynamicObject buying = saved("bd_supplier", "number", "SL-BUY", "bizfunction", ",1,");
		DynamicObject delivering = saved("bd_supplier", "number", "SL-DELIVER", "bizfunction", ",2,");
		FormView view = HostFixture.open("pm_sourcelist");
		IDataModel model = view.getModel();
		model.createNewEntryRow("entryentity");
		model.setValue("type", "A", 0);
		model.setValue("isvmi", true, 0);

		// Row -1 asks for the header supplier field rather than an entry row.
		ListShowParameter suppliers = view.beforeF7Select("supplier", -1);
		// Row 0 is a VMI row, so the material lookup's first filter is on masterid.enablevmi.
		ListShowParameter materials = view.beforeF7Select("material", 0);
		// Picking two materials on row 0 fills row 0 with the first and adds row 1 with the
		// second, copying type A.
		view.selectF7("material", 0, first.getPkValue(), second.getPkValue());

		List<Object> offered = HostFixture.offered("bd_supplier", suppliers);
		assertTrue(offered.contains(buying.getPkValue()) && !offered.contains(delivering.getPkValue()));
		assertEquals("masterid.enablevmi", materials.getListFilterParameter().getQFilters().get(0).getProperty());
		assertEquals(second.getPkValue(), ((DynamicObject) model.getValue("material", 1)).getPkValue());
		assertEquals("A", model.getValue("type", 1));
	}

	@Test
	void onlyStoredRowsAreFrozenAndASavedMaterialRowTakesItsMaterialsPurchaseUnit() {
		DynamicObject material = material("SL-M6");
		// The new row exists only in the unsaved view, so freezing it is refused with the
		// save-first notice.
		FormView fresh = HostFixture.open("pm_sourcelist");
		fresh.getModel().createNewEntryRow("entryentity");
		fresh.clickRow("entryentity", 0);
		fresh.invokeOperation("frozen");

		// Stored with a row that names the material but no purchase unit; after reopening,
		// freezing and saving, the row shows the material's box unit.
		DynamicObject list = object("pm_sourcelist", "number", "SL-STORED", "supplier",
				saved("bd_supplier", "number", "SL-S"));
		row(list, "entryentity", "type", "A", "srctype", "A", "material", material);
		save(list);
		FormView stored = HostFixture.open("pm_sourcelist", list.getPkValue());
		stored.clickRow("entryentity", 0);
		stored.invokeOperation("frozen");
		stored.invokeOperation("save");

		assertEquals("请先保存数据。", fresh.getNotifications().get(0));
		// Checked with noneMatch since the stored view may have collected other notices.
		assertTrue(stored.getNotifications().stream().noneMatch("请先保存数据。"::equals));
		assertEquals(box.getPkValue(), ((DynamicObject) stored.getModel().getValue("purchaseunit", 0)).getPkValue());
	}
}
