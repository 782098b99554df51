/*
 * Drives the purchase quota form through the host fixture and checks what it shows, stamps,
 * offers, saves and refuses. Each test saves its base data with saved(...), opens pm_purquota,
 * changes the model, calls a lookup or imports records, then checks values, visibility,
 * notifications or the stored record. One category is saved before all tests. It is enabled,
 * marked default, sourced from pm_purquota, and its condition dimensions include
 * entryentity.procedure. The default-category and procedure tests depend on it. The host is booted
 * again after every test, so a user switched by newUser does not leak into the next test.
 */
package kd.scmc.pm.formplugin.basedata;

import static kd.scmc.pm.HostFixture.reference;
import static kd.scmc.pm.HostFixture.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.pm.HostFixture;

/**
 * The purchase quota form (pm_purquota): its quota category and the work procedure the category may ask for, its
 * rows' dates and who made and changed them, its lookups, and its import.
 */
class PurQuotaFormTest {

	/**
	 * Shared by every test and never changed. Because its dimension JSON names
	 * entryentity.procedure, the tests expect the procedure field to be shown and required under
	 * it. Because it is the default, the tests expect it on a new form and on an import that names
	 * no category.
	 */
	private static DynamicObject procedureCategory;

	@BeforeAll
	static void boot() {
		// Must come before saved(...), which writes through the booted host.
		HostFixture.boot();
		procedureCategory = saved("pm_quotacategory", "number", "PQ-PROC", "isdefault", true, "enable", "1",
				"quotasrcentity", "pm_purquota", "condimensionjson", "[\"material\",\"entryentity.procedure\"]");
	}

	@AfterEach
	void bootUser() {
		// Booting again restores the state the next test starts from; tests here call newUser,
		// which switches the current user.
		HostFixture.boot();
	}

	/**
	 * Builds one import record: the org and optional category as references by number, plus a
	 * single row. A null category leaves the key out entirely, so the import has to choose a
	 * category itself. For example, quota("PQ-IMP", null, row) gives {org, entryentity: [row]}
	 * with no quotacategory.
	 */
	private static Map<String, Object> quota(String org, String category, Map<String, Object> row) {
		Map<String, Object> quota = new HashMap<>();
		quota.put("org", reference(org));
		// Leaving the key out is not the same as mapping it to null, and the default-category
		// import test relies on the key being absent.
		if (category != null) {
			quota.put("quotacategory", reference(category));
		}
		quota.put("entryentity", List.of(row));
		return quota;
	}

	/**
	 * A new form should carry the shared default category, show and require the procedure, and
	 * stamp the edited row with the current user as creator and modifier, plus a modify time.
	 */
	@Test
	void aNewQuotaTakesTheDefaultCategoryAndItsRowsWhoMadeThem() {
		long user = HostFixture.newUser();
		// Gives the new user's id a bos_user record, so the row's creator and modifier fields can
		// load it as a DynamicObject for the asserts.
		saved("bos_user", "id", user, "number", "PQ-USER");
		FormView view = HostFixture.open("pm_purquota");

		// The row is created and then edited before any assert, so the stamps are checked only
		// after both steps.
		view.getModel().createNewEntryRow("entryentity");
		view.getModel().setValue("effectdate", "2024-01-01", 0);

		assertEquals(procedureCategory.getPkValue(),
				((DynamicObject) view.getModel().getValue("quotacategory")).getPkValue());
		assertTrue(view.isVisible("procedure"));
		assertTrue(((BasedataEdit) view.getControl("procedure")).isMustInput());
		assertEquals(user, ((DynamicObject) view.getModel().getValue("entrycreator", 0)).getPkValue());
		assertEquals(user, ((DynamicObject) view.getModel().getValue("entrymodifier", 0)).getPkValue());
		assertNotNull(view.getModel().getValue("entrymodifytime", 0));
	}

	/**
	 * An effect date later than the row's expiry date is cleared with a notification. Choosing a
	 * purchase-info material fills the row's material master from that material's masterid.
	 */
	@Test
	void aRowsDatesRunForwardAndItsMaterialGivesItsMaster() {
		DynamicObject master = saved("bd_material", "number", "PQ-M");
		DynamicObject material = saved("bd_materialpurchaseinfo", "number", "PQ-M1", "masterid", master);
		FormView view = HostFixture.open("pm_purquota");
		view.getModel().createNewEntryRow("entryentity");

		// The expiry date is set first, so that the later effect date (07-01 against 06-30) is the
		// value checked and rejected.
		view.getModel().setValue("expirydate", "2024-06-30", 0);
		view.getModel().setValue("effectdate", "2024-07-01", 0);
		view.getModel().setValue("material", material.getPkValue(), 0);

		assertNull(view.getModel().getValue("effectdate", 0));
		assertEquals("生效日期需小于等于失效日期。", view.getNotifications().get(0));
		DynamicObject materialMaster = (DynamicObject) view.getModel().getValue("materialmasterid", 0);
		assertEquals(master.getPkValue(), materialMaster.getPkValue());
	}

	/**
	 * The plain category's dimensions list only material, so switching to it should hide the
	 * procedure, drop its must-input flag, and empty a procedure that was already entered.
	 */
	@Test
	void aCategoryWithoutTheProcedureHidesAndClearsIt() {
		DynamicObject plain = saved("pm_quotacategory", "number", "PQ-PLAIN", "enable", "1", "condimensionjson",
				"[\"material\"]");
		DynamicObject procedure = saved("mpdm_workprocedure", "number", "PQ-P");
		FormView view = HostFixture.open("pm_purquota");
		view.getModel().createNewEntryRow("entryentity");
		// The procedure is filled in before the category changes, so the clearing can be observed
		// at the last assert.
		view.getModel().setValue("procedure", procedure.getPkValue(), 0);

		view.getModel().setValue("quotacategory", plain.getPkValue());

		assertFalse(view.isVisible("procedure"));
		assertFalse(((BasedataEdit) view.getControl("procedure")).isMustInput());
		assertNull(view.getModel().getValue("procedure", 0));
	}

	/**
	 * The lookups depend on the organisation. With no org, the supplier lookup is refused. With an
	 * org, procedures come from an org linked to it by a bos_org_biz record, and categories must
	 * be enabled.
	 */
	@Test
	void theLookupsNeedTheOrganisationAndOfferItsProceduresAndTheQuotaCategories() {
		DynamicObject org = saved("bos_org", "number", "PQ-ORG");
		DynamicObject plant = saved("bos_org", "number", "PQ-PLANT");
		// Links the plant to the org. The plant's procedure is offered, while a procedure created
		// by the org itself is not, so the offer follows this link and not the procedure's own
		// createorg.
		saved("bos_org_biz", "fromorg", plant, "fromviewtype", "05", "toorg", org, "toviewtype", "02");
		DynamicObject plantProcedure = saved("mpdm_workprocedure", "number", "PQ-PLANT-P", "createorg", plant);
		DynamicObject otherProcedure = saved("mpdm_workprocedure", "number", "PQ-OTHER-P", "createorg", org);
		DynamicObject disabled = saved("pm_quotacategory", "number", "PQ-OFF", "enable", "0", "quotasrcentity",
				"pm_purquota");
		FormView view = HostFixture.open("pm_purquota");
		view.getModel().setValue("org", null);

		// The refused lookup returns null, and its notification is the first one, checked further
		// down.
		assertNull(view.beforeF7Select("supplier", -1));
		view.getModel().setValue("org", org.getPkValue());
		ListShowParameter procedures = view.beforeF7Select("procedure", -1);
		ListShowParameter categories = view.beforeF7Select("quotacategory", -1);

		assertEquals("请选择采购组织。", view.getNotifications().get(0));
		List<Object> offered = HostFixture.offered("mpdm_workprocedure", procedures);
		assertTrue(offered.contains(plantProcedure.getPkValue()));
		assertFalse(offered.contains(otherProcedure.getPkValue()));
		List<Object> offeredCategories = HostFixture.offered("pm_quotacategory", categories);
		assertTrue(offeredCategories.contains(procedureCategory.getPkValue()));
		assertFalse(offeredCategories.contains(disabled.getPkValue()));
	}

	/**
	 * An import without a category takes the default category (its number is PQ-PROC), and each
	 * row's material gives it a material master. The org is linked to itself, so its own enabled
	 * procedure is accepted.
	 */
	@Test
	void anImportedQuotaTakesTheDefaultCategoryAndItsRowsMaterialMasters() {
		DynamicObject org = saved("bos_org", "number", "PQ-IMP");
		saved("bos_org_biz", "fromorg", org, "fromviewtype", "05", "toorg", org, "toviewtype", "02");
		saved("mpdm_workprocedure", "number", "PQ-IMP-P", "createorg", org, "enable", "1");
		DynamicObject master = saved("bd_material", "number", "PQ-IMP-M");
		saved("bd_materialpurchaseinfo", "number", "PQ-IMP-M1", "masterid", master);
		Map<String, Object> row = new HashMap<>();
		row.put("material", reference("PQ-IMP-M1"));
		row.put("procedure", reference("PQ-IMP-P"));
		row.put("quotarate", new BigDecimal("100"));
		FormView view = HostFixture.open("pm_purquota");

		List<OperationResult> results = view.importData(List.of(quota("PQ-IMP", null, row)));

		// On failure the message shows the collected notifications.
		assertTrue(results.get(0).isSuccess(), () -> view.getNotifications().toString());
		// The saved id comes from the result, so the check reads the stored bill and not the
		// form's model.
		DynamicObject saved = BusinessDataServiceHelper.loadSingle(results.get(0).getSuccessPkIds().get(0),
				"pm_purquota");
		assertEquals("PQ-PROC", saved.getDynamicObject("quotacategory").getString("number"));
		assertEquals(master.getPkValue(), saved.getDynamicObjectCollection("entryentity").get(0)
				.getDynamicObject("materialmasterid").getPkValue());
	}

	/**
	 * Three records are refused, each for its own reason: the PQ-PROC category needs a procedure
	 * and none is given; the procedure's org is not linked to PQ-REF; and the category number
	 * PQ-NONE was never saved. Each refused record yields a null result and one notification, in
	 * record order.
	 */
	@Test
	void anImportIsRefusedWithoutTheProcedureItsCategoryAsksOrWithAnotherOrgsOrAnUnknownCategory() {
		saved("bos_org", "number", "PQ-REF");
		saved("mpdm_workprocedure", "number", "PQ-ELSEWHERE", "enable", "1");
		Map<String, Object> withoutProcedure = new HashMap<>();
		Map<String, Object> foreignProcedure = new HashMap<>();
		foreignProcedure.put("procedure", reference("PQ-ELSEWHERE"));
		FormView view = HostFixture.open("pm_purquota");

		List<OperationResult> results = view.importData(List.of(quota("PQ-REF", "PQ-PROC", withoutProcedure),
				quota("PQ-REF", "PQ-PROC", foreignProcedure), quota("PQ-REF", "PQ-NONE", new HashMap<>())));

		assertNull(results.get(0));
		assertNull(results.get(1));
		assertNull(results.get(2));
		assertEquals(List.of("配额类型为工序委外配额时，请录入工序。", "“PQ-ELSEWHERE”不是采购组织已审核可用的工序。",
				"导入失败，配额类型不存在或已禁用。"), view.getNotifications());
	}
}
