/*
 * Checks the save validators of the source list and the purchase quota on three routes:
 * operate("save") on built objects, importData on the source list form, and values entered in a
 * form followed by invokeOperation. One organisation saved at boot serves every source list.
 * messages(result, class) keeps only the named validator's messages, and each test asserts them in
 * the order given. sourceList and quota build unsaved bills whose rows the caller or the varargs
 * supply.
 */
package kd.scmc.pm.validation.basedata;

import static kd.scmc.pm.HostFixture.date;
import static kd.scmc.pm.HostFixture.messages;
import static kd.scmc.pm.HostFixture.n;
import static kd.scmc.pm.HostFixture.object;
import static kd.scmc.pm.HostFixture.operate;
import static kd.scmc.pm.HostFixture.reference;
import static kd.scmc.pm.HostFixture.row;
import static kd.scmc.pm.HostFixture.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.pm.HostFixture;

/**
 * The validators of the source list's and the purchase quota's save.
 */
class SourceListAndQuotaValidatorsTest {

	/**
	 * Set in boot. imported() refers to it by its number "ORG-SL", so that number and the one
	 * saved here must stay the same.
	 */
	private static DynamicObject org;

	@BeforeAll
	static void boot() {
		HostFixture.boot();
		org = saved("bos_org", "number", "ORG-SL");
	}

	/**
	 * Unsaved and without rows. Every list built here shares the number SL-NEW.
	 */
	private static DynamicObject sourceList(DynamicObject supplier) {
		return object("pm_sourcelist", "number", "SL-NEW", "org", org, "supplier", supplier, "enable", "1",
				"status", "A");
	}

	/** A source list of the supplier to import, of one row of the type given for the material. */
	private static Map<String, Object> imported(String number, String supplier, String type, String material) {
		// Map.of gives an immutable map that rejects nulls. Copying it into a HashMap gives the
		// importer a mutable map. The material, organisation and supplier are given as references
		// by number.
		Map<String, Object> row = new HashMap<>(Map.of("type", type, "srctype", "A", "material", reference(material),
				"effectdate", date("2026-01-01"), "expirydate", date("2026-12-31"), "maxbillqty", n("10"), "minbillqty",
				n("1")));
		return new HashMap<>(Map.of("number", number, "org", reference("ORG-SL"), "supplier", reference(supplier),
				"entryentity", List.of(row)));
	}

	@Test
	void anImportedSourceListSavesWithItsRowsMaterialMastersAndOneOfAnUnknownRowTypeIsRefused() {
		saved("bd_supplier", "number", "S-T");
		DynamicObject master = saved("bd_material", "number", "SL-IMP-M");
		// The import names this purchase information, whose masterid is the SL-IMP-M material. The
		// saved row's materialmasterid is expected to be that material.
		saved("bd_materialpurchaseinfo", "number", "SL-IMP-M1", "masterid", master);
		FormView view = HostFixture.open("pm_sourcelist");

		// Both maps go in one call, and results come back in the same order: index 0 for SL-IMP,
		// index 1 for SL-IMP2.
		List<OperationResult> results = view.importData(List.of(imported("SL-IMP", "S-T", "A", "SL-IMP-M1"),
				imported("SL-IMP2", "S-T", "X", "SL-IMP-M1")));

		assertTrue(results.get(0).isSuccess(), () -> results.get(0).getAllErrorOrValidateInfo().toString());
		DynamicObject saved = BusinessDataServiceHelper.loadSingle(results.get(0).getSuccessPkIds().get(0),
				"pm_sourcelist");
		assertEquals(master.getPkValue(), saved.getDynamicObjectCollection("entryentity").get(0)
				.getDynamicObject("materialmasterid").getPkValue());
		// The only difference in SL-IMP2 is row type "X", which brings exactly one message.
		assertEquals(List.of("类型“X”的类型值无效。"), messages(results.get(1), SourceListImportValidator.class));
	}

	@Test
	void sourceListRowsAreCheckedForTheirTypeDatesAndQuantities() {
		DynamicObject supplier = saved("bd_supplier", "number", "S-R", "enablevmi", false);
		DynamicObject material = saved("bd_materialpurchaseinfo", "masterid", saved("bd_material", "enablevmi", false));
		DynamicObject list = sourceList(supplier);
		// Row 1 is type "B" but carries a material and a maximum of 5 and no category code, so it
		// draws three messages.
		row(list, "entryentity", "type", "B", "srctype", "A", "material", material, "maxbillqty", n("5"));
		// Row 2 takes effect on 2026-02-01, after it expires on 2026-01-01, and its maximum of 2
		// is below its minimum of 3, so it draws two messages.
		row(list, "entryentity", "type", "A", "srctype", "B", "material", material, "effectdate", date("2026-02-01"), "expirydate",
				date("2026-01-01"), "maxbillqty", n("2"), "minbillqty", n("3"));

		List<String> found = messages(operate("save", "pm_sourcelist", list), SourceListImportValidator.class);

		assertEquals(List.of("第“1”行类型为类别，不能填写物料编码。", "请填写第1行“类别编码”，类型为类别。", "请修改第1行的“最大订单量”为“空”，类型为类别。",
				"第“2”行生效日期不能大于失效日期。", "第“2”行最大订单量应大于等于最小订单量。"), found);
	}

	@Test
	void aMaterialRowMayNotOverlapAnotherSourceListOfTheSupplier() {
		DynamicObject supplier = saved("bd_supplier", "number", "S-D");
		DynamicObject material = saved("bd_materialpurchaseinfo", "masterid", saved("bd_material"));
		// SL-OLD is saved directly with status "C" for the same supplier and material, valid from
		// January to June 2026.
		DynamicObject existing = object("pm_sourcelist", "number", "SL-OLD", "org", org, "supplier", supplier,
				"enable", "1", "status", "C");
		row(existing, "entryentity", "type", "A", "material", material, "effectdate", date("2026-01-01"),
				"expirydate", date("2026-06-30"));
		HostFixture.save(existing);
		DynamicObject list = sourceList(supplier);
		// Valid from June to December, this row overlaps SL-OLD's row 1 during June 2026.
		row(list, "entryentity", "type", "A", "srctype", "A", "material", material, "effectdate",
				date("2026-06-01"), "expirydate", date("2026-12-31"));

		OperationResult result = operate("save", "pm_sourcelist", list);

		assertEquals(List.of("请修改“有效期间”或“物料”，第1行物料与编号为SL-OLD的货源清单的第1行冲突。"),
				messages(result, SourceListImportValidator.class));
	}

	/** A source list of the supplier and material entered in its form, valid in 2026 from the month given. */
	private static FormView enteredSourceList(DynamicObject supplier, DynamicObject material, String from) {
		FormView view = HostFixture.open("pm_sourcelist");
		// The number carries the month, so the list entered for "01" is SL-F01, the number the
		// conflict message names.
		view.getModel().setValue("number", "SL-F" + from);
		view.getModel().setValue("org", org.getPkValue());
		view.getModel().setValue("supplier", supplier.getPkValue());
		// The row must exist before the row values at index 0 are set.
		view.getModel().createNewEntryRow("entryentity");
		view.getModel().setValue("type", "A", 0);
		view.getModel().setValue("srctype", "A", 0);
		view.getModel().setValue("material", material.getPkValue(), 0);
		// Both dates are given as text in yyyy-MM-dd form and left to the form model to convert.
		view.getModel().setValue("effectdate", "2026-" + from + "-01", 0);
		view.getModel().setValue("expirydate", "2026-12-31", 0);
		return view;
	}

	@Test
	void aSourceListEnteredInItsFormMayNotOverlapAnAuditedOne() {
		DynamicObject supplier = saved("bd_supplier", "number", "S-SF");
		DynamicObject material = saved("bd_materialpurchaseinfo", "masterid", saved("bd_material"));
		FormView audited = enteredSourceList(supplier, material, "01");
		// Save, submit and audit run in this order, each checked to succeed, so SL-F01 is audited
		// before the second list is saved.
		for (String operation : List.of("save", "submit", "audit")) {
			OperationResult done = audited.invokeOperation(operation);
			assertTrue(done.isSuccess(), () -> operation + done.getAllErrorOrValidateInfo());
		}

		// Valid from June, this overlaps SL-F01's January-to-December period.
		OperationResult result = enteredSourceList(supplier, material, "06").invokeOperation("save");

		assertEquals(List.of("请修改“有效期间”或“物料”，第1行物料与编号为SL-F01的货源清单的第1行冲突。"), messages(result, SourceListImportValidator.class));
	}

	/**
	 * rows are pairs of a supplier and a rate string, and an odd count throws
	 * ArrayIndexOutOfBoundsException at the last pair. Every row gets supplyrank 1, and every
	 * quota is numbered "Q".
	 */
	private static DynamicObject quota(DynamicObject category, DynamicObject material, Object... rows) {
		DynamicObject quota = object("pm_purquota", "number", "Q", "status", "A", "enable", "1", "quotacategory",
				category, "material", material);
		for (int i = 0; i < rows.length; i += 2) {
			row(quota, "entryentity", "supplier", rows[i], "quotarate", n((String) rows[i + 1]), "supplyrank", 1);
		}
		return quota;
	}

	/** A quota category of one supplier per material. */
	private static DynamicObject materialSupplierCategory() {
		// The material is the condition dimension and the entry row's supplier is the result
		// dimension.
		return saved("pm_quotacategory", "condimensionjson", "[\"material\"]", "rsltdimensionjson",
				"[\"entryentity.supplier\"]", "condimensionallname", "物料", "rsltdimensionallname", "供应商");
	}

	@Test
	void aQuotaSplitsOneHundredPercentOverDifferentSuppliersOfANewDimension() {
		DynamicObject category = materialSupplierCategory();
		DynamicObject first = saved("bd_supplier", "number", "S-Q1");
		DynamicObject second = saved("bd_supplier", "number", "S-Q2");
		DynamicObject quoted = saved("bd_material", "number", "M-Q1");
		// M-Q1 gets an audited 100% quota for the first supplier, saved directly with status "C".
		DynamicObject audited = quota(category, quoted, first, "100");
		audited.set("status", "C");
		HostFixture.save(audited);

		// A new material, with different suppliers whose 40 + 60 make 100, so this save succeeds.
		OperationResult good = operate("save", "pm_purquota", quota(category, saved("bd_material"), first, "40",
				second, "60"));
		// M-Q1 already has a quota, so the combination message appears. The same supplier twice
		// gives a duplicate message on each row, and 40 + 50 = 90 is not 100, so both rows also
		// get the rate message, row 2 first.
		List<String> bad = messages(operate("save", "pm_purquota", quota(category, quoted, first, "40", first, "50")),
				QuotaDimensionValidator.class);

		assertTrue(good.isSuccess(), () -> good.getAllErrorOrValidateInfo().toString());
		assertEquals(List.of("相同配额类型中，“物料”的组合值已经存在，请修改。", "第1行，配额类型条件维度值相同的数据，结果维度字段值存在重复，请修改。",
				"第2行，配额类型条件维度值相同的数据，结果维度字段值存在重复，请修改。", "第2行，配额类型中条件维度值相同的数据，同一优先级配额比例不为100，请修改。",
				"第1行，配额类型中条件维度值相同的数据，同一优先级配额比例不为100，请修改。"), bad);
	}

	@Test
	void aQuotaPeriodOverlappingAnEarlierLongerOneIsRefused() {
		// The row dates are also condition dimensions here, so quotas of the same material are
		// compared by period as well.
		DynamicObject category = saved("pm_quotacategory", "condimensionjson",
				"[\"material\",\"entryentity.effectdate\",\"entryentity.expirydate\"]", "rsltdimensionjson",
				"[\"entryentity.supplier\"]", "condimensionallname", "物料", "rsltdimensionallname", "供应商");
		DynamicObject supplier = saved("bd_supplier", "number", "S-QD");
		DynamicObject material = saved("bd_material", "number", "M-QD");
		List<DynamicObject> quotas = new ArrayList<>();
		// February and June lie inside the whole year but not inside each other. All three are
		// saved in one operation, and each draws the same overlap message, hence 3 copies.
		for (String[] period : new String[][] { { "2026-01-01", "2026-12-31" }, { "2026-02-01", "2026-02-28" },
				{ "2026-06-01", "2026-06-30" } }) {
			DynamicObject quota = quota(category, material, supplier, "100");
			HostFixture.set(quota.getDynamicObjectCollection("entryentity").get(0), "effectdate", date(period[0]),
					"expirydate", date(period[1]));
			quotas.add(quota);
		}

		List<String> found = messages(operate("save", "pm_purquota", quotas.toArray(new DynamicObject[0])),
				QuotaDimensionValidator.class);

		assertEquals(Collections.nCopies(3, "相同配额类型中，配额类型条件维度值相同的数据，生效日期和失效日期存在重复，请修改。"), found);
	}

	@Test
	void aQuotaEnteredInItsFormIsCheckedForItsDimensions() {
		DynamicObject category = materialSupplierCategory();
		DynamicObject supplier = saved("bd_supplier", "number", "S-QF");
		DynamicObject material = saved("bd_material", "number", "M-QF");
		// The material is its own master before it is saved.
		material.set("masterid", material);
		FormView view = HostFixture.open("pm_purquota");
		view.getModel().setValue("quotacategory", category.getPkValue());
		view.getModel().setValue("material", HostFixture.save(material).getPkValue());
		// Two rows with the same supplier at 50% each. Their total of 100 passes the rate check,
		// so only the two duplicate messages remain.
		for (int row = 0; row < 2; row++) {
			view.getModel().createNewEntryRow("entryentity");
			view.getModel().setValue("supplier", supplier.getPkValue(), row);
			view.getModel().setValue("quotarate", n("50"), row);
			view.getModel().setValue("supplyrank", 1, row);
		}

		List<String> found = messages(view.invokeOperation("save"), QuotaDimensionValidator.class);

		assertEquals(List.of("第1行，配额类型条件维度值相同的数据，结果维度字段值存在重复，请修改。",
				"第2行，配额类型条件维度值相同的数据，结果维度字段值存在重复，请修改。"), found);
	}
}
