/*
 * Covers the single-value quota pattern and the places that read it: the pattern form and its data
 * sync, the quota menu, the scheme list button, and quota assignments with their list. pattern()
 * writes the value straight into t_pm_quotapattern, and QuotaHelper.queryQuotaParam reads it back.
 * By what the tests assert, A routes the menu to the pm_quota scheme list and allows the sync,
 * while B routes to the pm_purquota list and refuses the sync. Because each form reads the pattern
 * when it opens, tests set it before opening each view. The host is booted again after every test
 * to undo user switches.
 */
package kd.scmc.pm.formplugin.basedata;

import static kd.scmc.pm.HostFixture.date;
import static kd.scmc.pm.HostFixture.n;
import static kd.scmc.pm.HostFixture.object;
import static kd.scmc.pm.HostFixture.row;
import static kd.scmc.pm.HostFixture.save;
import static kd.scmc.pm.HostFixture.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scmc.pm.HostFixture;
import kd.scmc.pm.business.helper.QuotaHelper;

/**
 * The quota pattern and its data sync, the quota menu, the quota scheme list, and the quota assignments and their
 * list.
 */
class QuotaAssignmentAndPatternTest {

	@BeforeAll
	static void boot() {
		HostFixture.boot();
	}

	@AfterEach
	void bootUser() {
		HostFixture.boot();
	}

	/** Saves the quota pattern as the pattern form does. */
	static void pattern(String pattern) {
		// Deletes before inserting, so the table holds exactly one row (id 1) whatever earlier
		// tests left behind. The QuotaOrderTest tests rely on this too.
		DB.execute(new DBRoute("scm"), "delete from t_pm_quotapattern", null);
		DB.execute(new DBRoute("scm"), "insert into t_pm_quotapattern(fid,fquotapattern) values(?,?)",
				new Object[] { 1L, pattern });
	}

	/**
	 * Grants the user the org under view type 02. This is the grant these tests use to let a user
	 * see purchase quotas and to give the assignment form a purchase org.
	 */
	private static void permitPurchase(long user, DynamicObject org) {
		saved("perm_userorg", "user", user, "org", org, "viewtype", "02");
	}

	/**
	 * Opens the generic bos_list form on the given bill and casts it to ListView, so list items,
	 * operations and hyperlinks can be driven.
	 */
	private static ListView list(String billFormId) {
		ListShowParameter parameter = new ListShowParameter();
		parameter.setFormId("bos_list");
		parameter.setBillFormId(billFormId);
		return (ListView) FormView.open(parameter);
	}

	/**
	 * The form shows the stored pattern; saving a new value stores it and shows it again when the
	 * form is reopened.
	 */
	@Test
	void thePatternIsSavedAndShownAgain() {
		pattern("A");
		FormView view = HostFixture.open("pm_quotapattern");
		assertEquals("A", view.getModel().getValue("quotapattern"));

		view.getModel().setValue("quotapattern", "B");
		view.click("btnsave");

		assertEquals("保存成功。", view.getNotifications().get(0));
		assertEquals("B", QuotaHelper.queryQuotaParam());
		assertEquals("B", HostFixture.open("pm_quotapattern").getModel().getValue("quotapattern"));
	}

	/**
	 * With the table emptied, saving an empty pattern is refused with a notification and nothing
	 * is written.
	 */
	@Test
	void anEmptyPatternIsNotSaved() {
		DB.execute(new DBRoute("scm"), "delete from t_pm_quotapattern", null);
		FormView view = HostFixture.open("pm_quotapattern");

		view.click("btnsave");

		assertEquals("配额模式为空，不能保存。", view.getNotifications().get(0));
		assertEquals("", QuotaHelper.queryQuotaParam());
	}

	/**
	 * With pattern A and no purchase quotas, the sync copies an assigned scheme into a purchase
	 * quota with the same id and number. The quota has one row per supplier of the scheme's
	 * validity row, and each row takes the supplier, rate and validity dates. The material comes
	 * from the assignment, and the validity comment goes into description.
	 */
	@Test
	void theSyncCopiesTheAssignedSchemesIntoPurchaseQuotas() {
		pattern("A");
		// Removes every purchase quota; the next test shows the sync is refused while any exist.
		DeleteServiceHelper.delete("pm_purquota", null);
		DynamicObject first = saved("bd_supplier", "number", "SYNC-S1");
		DynamicObject second = saved("bd_supplier", "number", "SYNC-S2");
		DynamicObject scheme = object("pm_quota", "number", "SYNC-Q", "name", "Sync", "status", "C", "enable", "1");
		DynamicObject validity = row(scheme, "entryentity", "effectdate", date("2024-01-01"), "expirydate",
				date("2024-12-31"), "comment", "yearly");
		row(validity, "subentryentity", "supplier", first, "quotarate", n("60"), "supplyrank", 1);
		row(validity, "subentryentity", "supplier", second, "quotarate", n("40"), "supplyrank", 1);
		save(scheme);
		DynamicObject material = saved("bd_materialpurchaseinfo", "number", "SYNC-M");
		saved("pm_quotaassign", "quota", scheme, "material", material);
		FormView view = HostFixture.open("pm_quotapattern");

		view.click("btndatasync");
		// The click only asks for confirmation; the copy happens on the Yes answer.
		assertNotNull(view.getConfirm());
		view.answerConfirm(MessageBoxResult.Yes);

		DynamicObject quota = BusinessDataServiceHelper.loadSingle(scheme.getPkValue(), "pm_purquota");
		DynamicObjectCollection rows = quota.getDynamicObjectCollection("entryentity");
		assertEquals("SYNC-Q", quota.getString("number"));
		assertEquals(2, rows.size());
		assertEquals(first.getPkValue(), rows.get(0).getDynamicObject("supplier").getPkValue());
		// compareTo is used because BigDecimal equals would also compare scale.
		assertEquals(0, n("40").compareTo(rows.get(1).getBigDecimal("quotarate")));
		assertEquals(material.getPkValue(), rows.get(1).getDynamicObject("material").getPkValue());
		assertEquals(date("2024-12-31"), rows.get(1).getDate("expirydate"));
		assertEquals("yearly", rows.get(0).getString("description"));
		assertEquals("数据同步完成。", view.getNotifications().get(0));
	}

	/**
	 * The sync is refused in two cases. If any purchase quota exists, it is refused before any
	 * confirmation is asked. Under pattern B, it is refused even after Yes.
	 */
	@Test
	void theSyncIsRefusedOverPurchaseQuotasAndInThePurchaseQuotaPattern() {
		// The held quota must exist before the click, because the refusal is decided at the click.
		saved("pm_purquota", "number", "SYNC-HELD");
		FormView held = HostFixture.open("pm_quotapattern");
		held.click("btndatasync");

		DeleteServiceHelper.delete("pm_purquota", null);
		pattern("B");
		FormView purchaseQuotas = HostFixture.open("pm_quotapattern");
		purchaseQuotas.click("btndatasync");
		purchaseQuotas.answerConfirm(MessageBoxResult.Yes);

		assertNull(held.getConfirm());
		assertEquals("采购配额中已有数据，无法执行配额分配模式基础数据的同步。", held.getNotifications().get(0));
		assertEquals("当前为【采购配额模式】，不允许同步数据。", purchaseQuotas.getNotifications().get(0));
	}

	/**
	 * The menu closes with a notification for a user with no view grant. After the grant, it opens
	 * the scheme list under pattern A or the purchase quota list under pattern B, each with its
	 * own caption.
	 */
	@Test
	void theQuotaMenuOpensTheListOfThePatternForAUserWhoMayViewIt() {
		long user = HostFixture.newUser();
		pattern("A");
		// Opened before the grant, so this view sees the new user without any permission.
		FormView refused = HostFixture.open("pm_purquotadym");

		permitPurchase(user, HostFixture.currentOrg());
		FormView schemes = HostFixture.open("pm_purquotadym");
		pattern("B");
		FormView purchaseQuotas = HostFixture.open("pm_purquotadym");

		assertTrue(refused.isClosed());
		assertEquals("无采购配额的查看权限。", refused.getNotifications().get(0));
		assertEquals("配额方案列表", schemes.getFormShowParameter().getCaption());
		assertEquals("pm_quota", ((ListShowParameter) schemes.getShownForms().get(0)).getBillFormId());
		assertEquals("采购配额列表", purchaseQuotas.getFormShowParameter().getCaption());
		assertEquals("pm_purquota", ((ListShowParameter) purchaseQuotas.getShownForms().get(0)).getBillFormId());
	}

	/**
	 * The tblassign item on the scheme list opens the assignment list.
	 */
	@Test
	void theSchemeListOpensTheAssignments() {
		ListView view = list("pm_quota");

		view.clickItem("tblassign", "tblassign", null);

		assertEquals("pm_quotaassign", ((ListShowParameter) view.getShownForms().get(0)).getBillFormId());
	}

	/**
	 * Without a purchase grant, opening an assignment gives a notification. With one, the org
	 * defaults to the granted org. Picking several materials fills the single material field with
	 * the first one and its master.
	 */
	@Test
	void anAssignmentOpensInTheUsersPurchaseOrgAndTakesItsFirstMaterial() {
		long user = HostFixture.newUser();
		FormView unpermitted = HostFixture.open("pm_quotaassign");
		DynamicObject org = saved("bos_org", "number", "QA-ORG");
		permitPurchase(user, org);
		DynamicObject master = saved("bd_material", "number", "QA-M");
		DynamicObject first = saved("bd_materialpurchaseinfo", "number", "QA-M1", "masterid", master);
		DynamicObject second = saved("bd_materialpurchaseinfo", "number", "QA-M2");

		FormView view = HostFixture.open("pm_quotaassign");
		// Order matters: the first id chosen is the one expected in material and materialmasterid.
		view.getModel().setValue("mulmaterial", new Object[] { first.getPkValue(), second.getPkValue() });

		assertEquals("当前用户没有有权限的采购组织。", unpermitted.getNotifications().get(0));
		assertEquals(org.getPkValue(), ((DynamicObject) view.getModel().getValue("org")).getPkValue());
		assertEquals(first.getPkValue(), ((DynamicObject) view.getModel().getValue("material")).getPkValue());
		assertEquals(master.getPkValue(), ((DynamicObject) view.getModel().getValue("materialmasterid")).getPkValue());
	}

	/**
	 * Opening a stored assignment by id limits the scheme lookup to schemes of that assignment's
	 * org. It also fills the multi-material field from the stored material, through each entry's
	 * fbasedataid.
	 */
	@Test
	void theSchemeLookupOffersTheOrganisationsSchemesAndAStoredAssignmentListsItsMaterial() {
		DynamicObject org = saved("bos_org", "number", "QA-LOOKUP");
		DynamicObject own = saved("pm_quota", "number", "QA-OWN", "org", org);
		DynamicObject other = saved("pm_quota", "number", "QA-OTHER", "org", HostFixture.currentOrg());
		DynamicObject material = saved("bd_materialpurchaseinfo", "number", "QA-STORED");
		DynamicObject stored = saved("pm_quotaassign", "org", org, "material", material);

		FormView view = HostFixture.open("pm_quotaassign", stored.getPkValue());
		ListShowParameter lookup = view.beforeF7Select("quota", -1);
		List<Object> offered = HostFixture.offered("pm_quota", lookup);

		assertTrue(offered.contains(own.getPkValue()));
		assertTrue(!offered.contains(other.getPkValue()));
		DynamicObjectCollection materials = (DynamicObjectCollection) view.getModel().getValue("mulmaterial");
		assertEquals(material.getPkValue(), materials.get(0).getDynamicObject("fbasedataid").getPkValue());
	}

	/**
	 * Assignments with srctype B are treated as scheme-made. Deleting them is refused with a
	 * notification, while srctype A is deleted. A hyperlink on a scheme-made assignment opens its
	 * scheme in view mode, and a hyperlink on a deleted one reports that the data is missing. When
	 * a B row is in the selection, the A row selected with it survives too.
	 */
	@Test
	void anAssignmentMadeByASchemeIsChangedOnlyThroughTheScheme() {
		DynamicObject scheme = saved("pm_quota", "number", "QA-SCHEME");
		DynamicObject generated = saved("pm_quotaassign", "quota", scheme, "srctype", "B");
		DynamicObject manual = saved("pm_quotaassign", "quota", scheme, "srctype", "A");
		ListView view = list("pm_quotaassign");
		BillList rows = view.getControl("billlistap");

		rows.getSelectedRows().add(new ListSelectedRow(generated.getPkValue()));
		view.invokeOperation("delete");
		// Clears the earlier selection so each delete acts only on the rows named just before it.
		rows.clearSelection();
		rows.getSelectedRows().add(new ListSelectedRow(manual.getPkValue()));
		view.invokeOperation("delete");
		// Opens the scheme as the first shown form, which is checked at the end.
		view.clickHyperLink("quota_number", generated.getPkValue(), null);
		// The manual assignment was deleted just above, so this click gives the second
		// notification.
		view.clickHyperLink("quota_number", manual.getPkValue(), null);
		DynamicObject another = saved("pm_quotaassign", "quota", scheme, "srctype", "A");
		rows.clearSelection();
		rows.getSelectedRows().add(new ListSelectedRow(another.getPkValue()));
		// Mixes a manual and a scheme-made row; the asserts expect neither to be deleted.
		rows.getSelectedRows().add(new ListSelectedRow(generated.getPkValue()));
		view.invokeOperation("delete");

		assertNotNull(BusinessDataServiceHelper.loadSingle(another.getPkValue(), "pm_quotaassign"));
		assertNotNull(BusinessDataServiceHelper.loadSingle(generated.getPkValue(), "pm_quotaassign"));
		assertEquals("当前分配为“配额方案”生成，请修改配额方案。", view.getNotifications().get(0));
		assertNull(BusinessDataServiceHelper.loadSingle(manual.getPkValue(), "pm_quotaassign"));
		BaseShowParameter shown = (BaseShowParameter) view.getShownForms().get(0);
		assertEquals("pm_quota", shown.getFormId());
		assertEquals(scheme.getPkValue(), shown.getPkId());
		assertEquals(OperationStatus.VIEW, shown.getStatus());
		assertEquals("数据不存在，可能被删除了。", view.getNotifications().get(1));
	}
}
