/*
 * Exercises the outsourcing order form pm_om_purorderbill in the form host. Helpers save
 * transaction types that list the BOM types they take, materials whose master counts in the shared
 * pcs unit, and BOMs whose version is in effect from a given date. order() and handOrder() open a
 * new order in an org with a type and row 0 ready, and storedOrder() opens a saved one. After a
 * click shows a lookup, pick() answers it with one record. The tests check the defaults and
 * lookups the form derives, its notifications, lot generation, amounts and the component lists it
 * shows or saves.
 */
package kd.scmc.pm.formplugin.om;

import static kd.scmc.pm.HostFixture.date;
import static kd.scmc.pm.HostFixture.n;
import static kd.scmc.pm.HostFixture.object;
import static kd.scmc.pm.HostFixture.row;
import static kd.scmc.pm.HostFixture.save;
import static kd.scmc.pm.HostFixture.saved;
import static kd.scmc.pm.OmFixture.plain;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.pm.HostFixture;
import kd.scmc.pm.OmFixture;

/**
 * The outsourcing order in the form host: its transaction type, its rows' BOMs, units and lots, and its checks.
 */
class PurOrderEditFormTest {

	/**
	 * The base unit of every material made by material(). It is saved once, with precision 2.
	 */
	private static DynamicObject pcs;

	@BeforeAll
	static void boot() {
		HostFixture.boot();
		pcs = saved("bd_measureunits", "number", "PCS-OE", "precision", 2);
	}

	/** An audited, enabled transaction type of the organisation, feeding as given, of the BOM types. */
	private static DynamicObject transactionType(DynamicObject org, String name, String feedType,
			DynamicObject... bomTypes) {
		// Built unsaved so that one bomtypes row per given BOM type can be added, each holding the
		// type and its pk. The single save then returns the stored record.
		DynamicObject type = object("mpdm_transactout", "name", name, "feedtype", feedType, "status", "C", "enable",
				"1", "createorg", org.getPkValue());
		for (DynamicObject bomType : bomTypes) {
			row(type, "bomtypes", "fbasedataid", bomType, "fbasedataid_id", bomType.getPkValue());
		}
		return save(type);
	}

	/** A material bought (bd_materialpurchaseinfo) of a new master counted in pieces. */
	private static DynamicObject material(String number) {
		// Number and name are the same, so messages that name the material show this number.
		DynamicObject master = saved("bd_material", "number", number, "name", number, "baseunit", pcs);
		return saved("bd_materialpurchaseinfo", "number", number, "masterid", master);
	}

	/** An audited, enabled BOM of the material and type, its version in effect over the year. */
	private static DynamicObject bom(String number, DynamicObject material, DynamicObject type, String from) {
		// Each BOM gets its own version, running from the given date to 2099-01-01. Tests choose
		// between BOMs of one material by these start dates.
		DynamicObject version = saved("bd_bomversion", "name", number + "-V", "effectdate", date(from), "invaliddate",
				date("2099-01-01"));
		return saved("pdm_mftbom", "number", number, "material", material, "type", type, "status", "C", "enable",
				"1", "version", version);
	}

	/**
	 * The type is set before the first row exists, so later row edits pass the form's need for a
	 * type. The untyped order in the third test shows that lookup refused.
	 */
	private static FormView order(DynamicObject org, DynamicObject transactionType) {
		FormView view = HostFixture.openIn(org, "pm_om_purorderbill");
		view.getModel().setValue("transactiontype", transactionType.getPkValue());
		view.getModel().createNewEntryRow("billentry");
		return view;
	}

	/** A new order, in a new organisation, of a transaction type whose components are entered by hand. */
	private static FormView handOrder(String orgNumber) {
		DynamicObject org = saved("bos_org", "number", orgNumber);
		// Feed type B with no BOM types: the by-hand type the tests use where BOMs do not matter.
		return order(org, transactionType(org, "By hand", "B"));
	}

	@Test
	void aNewOrderTakesItsOrganisationsDefaultTransactionTypeAndARowItsMaterialsBomInEffect() {
		DynamicObject org = saved("bos_org", "number", "ORG-OE1");
		DynamicObject outsourcing = saved("bd_biztype", "number", "WX-OE1");
		DynamicObject bomType = saved("pdm_bomtype", "number", "BT-OE1");
		// The organisation's default type, marked isfault, is saved with the outsourcing business
		// type and one BOM type.
		DynamicObject fault = transactionType(org, "Outsourced by BOM", "A", bomType);
		fault.set("isfault", true);
		fault.set("transactiontype", outsourcing);
		save(fault);
		DynamicObject material = material("MAT-OE1");
		// Of the three BOMs, the 2025 one is of a type the default does not take, which leaves
		// 2020 and 2024. The row is expected to take the 2024 one, BOM-OE1, with its version's
		// name.
		bom("BOM-OE1-OLD", material, bomType, "2020-01-01");
		DynamicObject latest = bom("BOM-OE1", material, bomType, "2024-01-01");
		bom("BOM-OE1-OTHER", material, saved("pdm_bomtype", "number", "BT-OE1X"), "2025-01-01");

		FormView view = HostFixture.openIn(org, "pm_om_purorderbill");
		IDataModel model = view.getModel();
		int row = model.createNewEntryRow("billentry");
		model.setValue("material", material.getPkValue(), row);

		// The transaction type field yields the pk itself, while biztype yields the record.
		assertEquals(fault.getPkValue(), model.getValue("transactiontype"));
		assertEquals("Outsourced by BOM", model.getValue("transouttypeid"));
		assertEquals(outsourcing.getPkValue(), ((DynamicObject) model.getValue("biztype")).getPkValue());
		assertEquals("BOM-OE1", model.getValue("bomname", row));
		assertEquals(latest.getPkValue(), model.getValue("bomid", row));
		assertEquals("BOM-OE1-V", model.getValue("bomversionname", row));
	}

	/** Picks the record in the list the view showed last, and closes it. */
	private static void pick(FormView view, Object pk) {
		// Takes the form shown last, so it must follow the click that showed the list. One
		// selected row holding the pk is returned to the order, and the list is closed.
		FormView list = view.openShownForm(view.getShownForms().size() - 1);
		ListSelectedRowCollection rows = new ListSelectedRowCollection();
		rows.add(new ListSelectedRow(pk));
		list.returnDataToParent(rows);
		list.close();
	}

	@Test
	void aTransactionTypePickedFromItsListDropsTheBomsOfOtherTypesAndGoesWithItsName() {
		DynamicObject org = saved("bos_org", "number", "ORG-OE2");
		DynamicObject kept = saved("pdm_bomtype", "number", "BT-OE2A");
		DynamicObject dropped = saved("pdm_bomtype", "number", "BT-OE2B");
		// first takes both BOM types and second only the kept one. The disabled type is expected
		// not to be offered.
		DynamicObject first = transactionType(org, "First", "A", kept, dropped);
		DynamicObject second = transactionType(org, "Second", "A", kept);
		DynamicObject disabled = transactionType(org, "Disabled", "A");
		disabled.set("enable", "0");
		save(disabled);
		FormView view = order(org, first);
		IDataModel model = view.getModel();
		// order() made row 0; this adds row 1, so each row can hold a BOM of a different type.
		model.createNewEntryRow("billentry");
		model.setValue("bomid", bom("BOM-OE2A", material("MAT-OE2A"), kept, "2024-01-01").getPkValue(), 0);
		model.setValue("bomid", bom("BOM-OE2B", material("MAT-OE2B"), dropped, "2024-01-01").getPkValue(), 1);

		view.click("transouttypeid");
		List<Object> offered = HostFixture.offered("mpdm_transactout",
				(ListShowParameter) view.getShownForms().get(0));
		// Picking second drops row 1's BOM, whose type second does not take: its name is cleared
		// and its bomid falls to 0. Row 0 keeps its BOM.
		pick(view, second.getPkValue());

		assertEquals(List.of(first.getPkValue(), second.getPkValue()), offered);
		assertEquals("Second", model.getValue("transouttypeid"));
		assertEquals("BOM-OE2A", model.getValue("bomname", 0));
		assertNull(model.getValue("bomname", 1));
		assertEquals(0L, model.getValue("bomid", 1));
		// Clearing the type's name is expected to clear the type as well.
		model.setValue("transouttypeid", null);
		assertNull(model.getValue("transactiontype"));
	}

	@Test
	void anOrderNeedsItsTransactionTypeBeforeItsMaterialsAndTheBomsItFeedsBy() {
		DynamicObject org = saved("bos_org", "number", "ORG-OE3");
		// byBom, of feed type A, lists no BOM types; parts uses feed type E; stocked is a line
		// type with storage on.
		DynamicObject byBom = transactionType(org, "By BOM", "A");
		DynamicObject parts = transactionType(org, "Parts", "E");
		DynamicObject stocked = saved("bd_linetype", "storage", true);
		// untyped has a bill type but no transaction type. Its material lookup and its save are
		// expected to give the same notification, one each.
		FormView untyped = HostFixture.openIn(org, "pm_om_purorderbill");
		untyped.getModel().setValue("billtype", saved("bos_billtype", "number", "BT-OE3").getPkValue());
		untyped.getModel().createNewEntryRow("billentry");
		untyped.getModel().setValue("linetype", stocked.getPkValue(), 0);
		// noBom feeds by BOM and has a stocked row with a material but no BOM. Save is expected to
		// name row 1, the one-based number of row 0.
		FormView noBom = order(org, byBom);
		noBom.getModel().setValue("linetype", stocked.getPkValue(), 0);
		noBom.getModel().setValue("material", material("MAT-OE3").getPkValue(), 0);
		// material() saves no production info, so choosing MAT-OE3E under feed type E is expected
		// to be refused by name and the material cleared.
		FormView noMftInfo = order(org, parts);
		DynamicObject material = material("MAT-OE3E");

		assertNull(untyped.beforeF7Select("material", 0));
		untyped.invokeOperation("save");
		noBom.invokeOperation("save");
		noMftInfo.getModel().setValue("material", material.getPkValue(), 0);

		assertEquals(List.of("请填写“委外事务类型”。", "请填写“委外事务类型”。"), untyped.getNotifications());
		assertEquals(List.of("请填写第1行“BOM”。"), noBom.getNotifications());
		assertEquals(List.of("物料MAT-OE3E未匹配到物料生产信息。"), noMftInfo.getNotifications());
		assertNull(noMftInfo.getModel().getValue("material", 0));
	}

	@Test
	void aRowsBomFollowsItsNameAndDateAndMayNotBeClearedWhereTheTypeFeedsByBom() {
		DynamicObject org = saved("bos_org", "number", "ORG-OE4");
		DynamicObject bomType = saved("pdm_bomtype", "number", "BT-OE4");
		FormView view = order(org, transactionType(org, "By BOM", "A", bomType));
		IDataModel model = view.getModel();
		DynamicObject material = material("MAT-OE4");
		DynamicObject bom = bom("BOM-OE4", material, bomType, "2024-01-01");
		// An ECN version valid from 2020 is set on BOM-OE4, whose own version starts in 2024.
		bom.set("ecn", saved("pdm_ecnversion", "number", "ECN-OE4", "validdate", date("2020-01-01"), "invaliddate",
				date("2099-01-01")));
		save(bom);
		DynamicObject newer = bom("BOM-OE4-NEW", material, bomType, "2025-01-01");
		// A BOM of another material. It is expected to be left out of the row's BOM list, which
		// holds just the two BOMs of MAT-OE4.
		bom("BOM-OE4-OTHER", material("MAT-OE4X"), bomType, "2025-01-01");
		model.setValue("material", material.getPkValue(), 0);

		view.clickRow("billentry", 0);
		view.click("bomname");
		List<Object> listed = HostFixture.offered("pdm_mftbom", (ListShowParameter) view.getShownForms().get(0));
		pick(view, bom.getPkValue());
		// Entering a name looks the BOM up by it. BOM-OE4-NEW gives newer's pk, and setting
		// BOM-OE4 back restores bom.
		model.setValue("bomname", "BOM-OE4-NEW", 0);
		Object byName = model.getValue("bomid", 0);
		model.setValue("bomname", "BOM-OE4", 0);
		// 2023-06-01 falls before BOM-OE4's version starts on 2024-01-01. The date is therefore
		// refused and cleared, even though the ECN runs from 2020.
		model.setValue("expendbomtime", date("2023-06-01"), 0);
		// Clearing the BOM to 0 is refused under feed type A, and the row keeps bom's pk. The
		// date's notification comes first, then this one.
		model.setValue("bomid", 0L, 0);

		assertEquals(List.of(bom.getPkValue(), newer.getPkValue()), listed);
		assertEquals(newer.getPkValue(), byName);
		assertEquals(bom.getPkValue(), model.getValue("bomid", 0));
		assertEquals(List.of("展BOM时间不在BOM有效期内，请重新修改。", "当前事务类型，BOM不可清空。"), view.getNotifications());
		assertNull(model.getValue("expendbomtime", 0));
	}

	@Test
	void aRowsUnitBringsItsMastersBaseAndAuxiliaryUnits() {
		FormView view = handOrder("ORG-OE5");
		IDataModel model = view.getModel();
		DynamicObject material = material("MAT-OE5");
		DynamicObject box = saved("bd_measureunits", "number", "BOX-OE5");
		DynamicObject master = material.getDynamicObject("masterid");
		// The master's auxiliary unit is box. Picking box as the unit shows it as the auxiliary
		// unit, while the base unit stays the master's pcs.
		master.set("auxptyunit", box);
		save(master);
		model.setValue("material", material.getPkValue(), 0);

		model.setValue("unit", box.getPkValue(), 0);

		assertEquals(pcs.getPkValue(), ((DynamicObject) model.getValue("baseunit", 0)).getPkValue());
		assertEquals(box.getPkValue(), ((DynamicObject) model.getValue("auxunit", 0)).getPkValue());
	}

	/** A material whose lots the organisation manages. */
	private static DynamicObject lotManaged(String number, DynamicObject org) {
		// The inventory info enables lots for the master in the given org.
		DynamicObject material = material(number);
		saved("bd_materialinventoryinfo", "masterid", material.getDynamicObject("masterid"), "status", "C",
				"enablelot", true, "createorg", org.getPkValue());
		return material;
	}

	/** A stored order of a row of each material, received by the organisation, opened in the form. */
	private static FormView storedOrder(String billno, DynamicObject org, DynamicObject... materials) {
		// Each row names the org as its receiving org. The order is saved and opened by pk, since
		// lots are not generated for an unsaved order, as the next test shows.
		DynamicObject order = object("pm_om_purorderbill", "billno", billno, "org", org);
		for (DynamicObject material : materials) {
			row(order, "billentry", "material", material, "entryrecorg", org);
		}
		return HostFixture.open("pm_om_purorderbill", save(order).getPkValue());
	}

	@Test
	void aLotManagedRowTakesItsLotPickedOrGeneratedWithItsLotFile() {
		DynamicObject org = saved("bos_org", "number", "ORG-OE6");
		FormView view = storedOrder("OM-OE6", org, lotManaged("MAT-OE6A", org), lotManaged("MAT-OE6B", org));
		IDataModel model = view.getModel();
		DynamicObject picked = saved("bd_lot", "number", "LOT-PICKED");

		// Clicking batchno on row 1 shows pm_om_selectlot. Its return carries a padded number,
		// which the row stores trimmed, together with the lot record.
		view.clickRow("billentry", 1);
		view.click("batchno");
		FormView lots = view.openShownForm(0);
		lots.returnDataToParent(Map.of("lotnumber", " LOT-PICKED ", "lotid", picked.getPkValue()));
		lots.close();
		Object pickedNumber = model.getValue("batchno", 1);
		DynamicObject pickedLot = (DynamicObject) model.getValue("lot", 1);
		// Lots are numbered from the bill number and the row's place. Row 0 gets OM-OE6-1 with a
		// new lot record of that number, and row 1's picked number is replaced by OM-OE6-2.
		view.invokeOperation("genlotnum");

		assertEquals(Boolean.TRUE, view.isEnabled("batchno", 0));
		assertEquals("pm_om_selectlot", view.getShownForms().get(0).getFormId());
		assertEquals("LOT-PICKED", pickedNumber);
		assertEquals(picked.getPkValue(), pickedLot.getPkValue());
		assertEquals("OM-OE6-1", model.getValue("batchno", 0));
		DynamicObject generated = (DynamicObject) model.getValue("lot", 0);
		assertEquals("OM-OE6-1", generated.getString("number"));
		assertEquals("OM-OE6-2", model.getValue("batchno", 1));
	}

	@Test
	void aRowWhoseMaterialHasNoLotsGetsNoneAndLotsAreNotGeneratedForAnUnsavedOrder() {
		DynamicObject org = saved("bos_org", "number", "ORG-OE7");
		// Row 1's material has no inventory info, so its batchno is expected to be locked.
		FormView view = storedOrder("OM-OE7", org, lotManaged("MAT-OE7A", org), material("MAT-OE7B"));
		FormView unsaved = order(org, transactionType(org, "By hand", "B"));

		// The saved order fails on row 2, and the checks expect row 0 to be left without a lot as
		// well. The new, never-saved order is refused outright.
		view.invokeOperation("genlotnum");
		unsaved.invokeOperation("genlotnum");

		assertEquals(Boolean.FALSE, view.isEnabled("batchno", 1));
		assertEquals(List.of("生成批号异常\n第2行物料未启用批号管理。\n"), view.getNotifications());
		assertNull(view.getModel().getValue("lot", 0));
		assertEquals(List.of("当前单据未保存，无法生成批号。"), unsaved.getNotifications());
	}

	@Test
	void anotherSupplierWorksTheRowsAmountsOutAgainAndTotalsTheRowsNotCancelled() {
		FormView view = handOrder("ORG-OE8");
		IDataModel model = view.getModel();
		model.createNewEntryRow("billentry");
		// Both rows get qty 2, price with tax 11.3 and tax rate 13. Row 1 is then given change
		// type C.
		for (int row = 0; row < 2; row++) {
			model.setValue("qty", n("2"), row);
			model.setValue("priceandtax", n("11.3"), row);
			model.setValue("taxrate", n("13"), row);
		}
		model.setValue("entrychangetype", "C", 1);

		// A new supplier works the rows out again. Price is 11.3 / 1.13 = 10, and row 1's amount
		// with tax is still 2 × 11.3 = 22.6. The totals count row 0 only: amount 20, tax 2.6, with
		// tax 22.6, leaving out the C row.
		model.setValue("supplier", saved("bd_supplier", "number", "SUP-OE8").getPkValue());

		assertEquals(0, n("10").compareTo((BigDecimal) model.getValue("price", 0)));
		assertEquals(0, n("22.6").compareTo((BigDecimal) model.getValue("amountandtax", 1)));
		assertEquals(0, n("20").compareTo((BigDecimal) model.getValue("totalamount")));
		assertEquals(0, n("2.6").compareTo((BigDecimal) model.getValue("totaltaxamount")));
		assertEquals(0, n("22.6").compareTo((BigDecimal) model.getValue("totalallamount")));
	}

	@Test
	void aConfigurationCodeBringsItsBomAndAnotherLineTypeClearsTheRow() {
		DynamicObject org = saved("bos_org", "number", "ORG-OE9");
		DynamicObject material = material("MAT-OE9");
		DynamicObject code = saved("bd_configuredcode", "number", "CFG-OE9");
		DynamicObject bomType = saved("pdm_bomtype", "number", "BT-OE9");
		IDataModel model = order(org, transactionType(org, "By BOM", "A", bomType)).getModel();
		// The configured BOM starts in 2024 and the plain one in 2025. Without a code the row
		// takes the later BOM-OE9; with code CFG-OE9 it takes the configured one.
		DynamicObject configured = bom("BOM-OE9-CFG", material, bomType, "2024-01-01");
		configured.set("configuredcode", code);
		save(configured);
		bom("BOM-OE9", material, bomType, "2025-01-01");
		model.setValue("entryreqorg", org.getPkValue(), 0);
		model.setValue("material", material.getPkValue(), 0);
		Object plain = model.getValue("bomname", 0);

		model.setValue("configuredcode", code.getPkValue(), 0);
		Object byCode = model.getValue("bomname", 0);
		// A new line type without storage is expected to clear the row's material and its BOM.
		model.setValue("linetype", saved("bd_linetype", "number", "LT-OE9").getPkValue(), 0);

		assertEquals("BOM-OE9", plain);
		assertEquals("BOM-OE9-CFG", byCode);
		assertNull(model.getValue("material", 0));
		assertNull(model.getValue("bomname", 0));
	}

	@Test
	void theComponentListsOfTheOrderOrItsSelectedRowAreShownAndSubmitNumbersTheRows() {
		DynamicObject org = saved("bos_org", "number", "ORG-OE10");
		FormView view = storedOrder("OM-OE10", org, material("MAT-OE10A"), material("MAT-OE10B"));
		// Loaded in full so the saved rows' pks can be read. Each of the two component lists is
		// tied to one row by orderentryid.
		DynamicObject order = view.getModel().getDataEntity(true);
		DynamicObject first = saved("om_componentlist", "billno", "CL-OE10-1", "orderentryid",
				order.getDynamicObjectCollection("billentry").get(0).getPkValue());
		saved("om_componentlist", "billno", "CL-OE10-2", "orderentryid",
				order.getDynamicObjectCollection("billentry").get(1).getPkValue());
		FormView none = storedOrder("OM-OE10N", org, material("MAT-OE10C"));

		// With no row clicked, the order's component lists are shown as a list, expected to hold
		// both. After row 0 is clicked, the first list alone is shown as a bill.
		view.invokeOperation("viewstock");
		view.clickRow("billentry", 0);
		view.invokeOperation("viewstock");
		// An order with no component list is expected to give a notification. Once it has a type,
		// submit fills row 0's headbillno with the bill number.
		none.invokeOperation("viewstock");
		none.getModel().setValue("transactiontype", transactionType(org, "By hand", "B").getPkValue());
		none.invokeOperation("submit");

		assertEquals(2, HostFixture.offered("om_componentlist",
				(ListShowParameter) view.getShownForms().get(0)).size());
		assertEquals(first.getPkValue(), ((BillShowParameter) view.getShownForms().get(1)).getPkId());
		assertEquals("下游组件清单缺失。", none.getNotifications().get(0));
		assertEquals("OM-OE10N", none.getModel().getValue("headbillno", 0));
	}

	@Test
	void aRouteIsPickedFromTheMaterialsRoutesAndACopyOfADisabledBomIsRefused() {
		FormView view = handOrder("ORG-OE11");
		IDataModel model = view.getModel();
		DynamicObject material = material("MAT-OE11");
		model.setValue("material", material.getPkValue(), 0);
		// Two routes of the material's master, one of status C and one of status A. Only the first
		// is expected among the route lookup's records.
		DynamicObject route = saved("pdm_route", "number", "RT-OE11", "material", material.getDynamicObject("masterid"),
				"status", "C", "enable", "1");
		saved("pdm_route", "number", "RT-OE11X", "material", material.getDynamicObject("masterid"), "status", "A",
				"enable", "1");
		// A disabled BOM of a new BOM type. Once it is on the row, copy is refused with a message
		// naming its number.
		DynamicObject disabled = bom("BOM-OE11", material, saved("pdm_bomtype"), "2024-01-01");
		disabled.set("enable", "0");
		save(disabled);

		view.clickRow("billentry", 0);
		view.click("routename");
		List<Object> routes = HostFixture.offered("pdm_route",
				(ListShowParameter) view.getShownForms().get(0));
		pick(view, route.getPkValue());
		model.setValue("bomid", disabled.getPkValue(), 0);
		view.invokeOperation("copy");

		assertEquals(List.of(route.getPkValue()), routes);
		assertEquals("RT-OE11", model.getValue("routename", 0));
		assertEquals(route.getPkValue(), model.getValue("routeid", 0));
		assertEquals(List.of("BOMBOM-OE11已禁用，不允许复制。"), view.getNotifications());
	}

	@Test
	void typedRowsShowTheirBaseQuantitiesAmountsAndTotalsAndSavedTheirComponentListsTheirQuantities() {
		FormView view = OmFixture.typedOrder("OM-OE12", saved("mpdm_transactout", "feedtype", "B"), "2", "3");
		IDataModel model = view.getModel();
		model.setValue("discounttype", "A", 0);
		model.setValue("discountrate", n("120"), 0);

		assertEquals(List.of("20", "30"), plain(model.getValue("baseqty", 0), model.getValue("baseqty", 1)));
		// The expected amounts follow a tax rate of 13: 20 gives tax 2.6 and 22.6 with tax, and 30
		// gives 3.9 and 33.9. The totals add both rows: 50, 6.5 and 56.5.
		assertEquals(List.of("20", "2.6", "22.6", "30", "3.9", "33.9"), plain(model.getValue("amount", 0),
				model.getValue("taxamount", 0), model.getValue("amountandtax", 0), model.getValue("amount", 1),
				model.getValue("taxamount", 1), model.getValue("amountandtax", 1)));
		assertEquals(List.of("50", "6.5", "56.5"), plain(model.getValue("totalamount"),
				model.getValue("totaltaxamount"), model.getValue("totalallamount")));
		// A discount rate of 120 under type A is refused, and the rate is reset to 0.
		assertEquals(List.of("折扣方式为折扣率(%)时，0≤单位折扣(率)≤100。"), view.getNotifications());
		assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) model.getValue("discountrate", 0)));
		// The component lists saved for the order are loaded by orderid and are expected to hold
		// the rows' base quantities, 20 and 30.
		DynamicObject[] lists = BusinessDataServiceHelper.load("om_componentlist", "qty",
				new QFilter[] { new QFilter("orderid", "=", model.getDataEntity().getPkValue()) });
		assertEquals(List.of("20", "30"), plain(lists[0].get("qty"), lists[1].get("qty")));
	}
}
