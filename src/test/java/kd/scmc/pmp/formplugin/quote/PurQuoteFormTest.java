/*
 * These tests check, on a booted host fixture, how the quote scheme, scheme group, strategy and
 * price service register forms and lists respond to the per-org "isnewmode" purchase parameter.
 * Two records are saved once for all tests, and each test turns the parameter on or off through
 * priceModel before opening views. A reset after each test turns it off again. Lists are opened
 * through list, which pins them to one org, and select replaces the grid selection before each
 * operation. Each view collects its notifications in the order they are raised, so the tests
 * compare whole lists to check both the text and the sequence.
 */
package kd.scmc.pmp.formplugin.quote;

import static kd.scmc.pm.HostFixture.object;
import static kd.scmc.pm.HostFixture.open;
import static kd.scmc.pm.HostFixture.save;
import static kd.scmc.pm.HostFixture.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.ShowType;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.scmc.pm.HostFixture;

/**
 * Quote schemes, scheme groups and strategies follow the parameter "purchase prices use the price model" when made
 * and copied, and their lists show those of the mode in force; the list of price services registered for price
 * control lets a disabled one be changed.
 */
class PurQuoteFormTest {

	/**
	 * The tests expect this notice when a plain record (isnewmode false, or a group without a
	 * quote entity) is copied while the parameter is on.
	 */
	private static final String DISABLE_FIRST = "请先禁用供应链参数“采购价格启用价格模型”。";
	/**
	 * The tests expect this notice when a dimensional record is copied while the parameter is off.
	 */
	private static final String ENABLE_FIRST = "请先启用供应链参数“采购价格启用价格模型”。";

	/**
	 * Saved once in boot and shared by every test; a new dimensional scheme or group is expected
	 * to default its quoteentity to this record.
	 */
	private static DynamicObject priceTax;
	private static DynamicObject dimension;

	@BeforeAll
	static void boot() {
		HostFixture.boot();
		priceTax = object("bos_entityobject", "number", "msbd_pricetax_expenses");
		// The id is set by hand, so the primary key is the entity number string rather than a
		// generated key; the quoteentity assertions compare against this key.
		priceTax.set("id", "msbd_pricetax_expenses");
		save(priceTax);
		// It must exist before any form opens, because a new plain scheme is expected to default
		// its pricedimension to this record.
		dimension = saved("msbd_pricedimension", "number", "XSJGWD001");
	}

	@AfterEach
	void priceModelOff() {
		// Tests that never call priceModel, such as the form-save test, rely on this reset to run
		// with the parameter off whatever the previous test set.
		priceModel(false);
	}

	private static void priceModel(boolean on) {
		// Writes the flag for the fixture's current org only; orgs created inside tests get no
		// parameter of their own.
		HostFixture.pmParams(HostFixture.currentOrg().getPkValue(), "isnewmode", on);
	}

	private static ListView list(String billFormId, Map<String, Object> customParams, DynamicObject org) {
		ListView view = HostFixture.openList(billFormId, customParams);
		// Limits the list to records of this org, so records that other tests save under other
		// orgs don't show up in getRows; the key must be a Long or the cast fails.
		view.setMainOrgs(List.of((Long) org.getPkValue()));
		return view;
	}

	private static void select(ListView view, Object... pks) {
		BillList billList = view.getControl("billlistap");
		// Cleared first so each call replaces the selection instead of adding to it; a key passed
		// twice becomes two selected rows.
		billList.getSelectedRows().clear();
		for (Object pk : pks) {
			billList.getSelectedRows().add(new ListSelectedRow(pk));
		}
	}

	private static List<Object> pks(List<DynamicObject> rows) {
		// Keeps row order, so the equality assertions also check the order in which the list
		// returns records.
		return rows.stream().map(DynamicObject::getPkValue).toList();
	}

	@Test
	void aNewQuoteSchemeQuotesOnThePriceModelOrOnTheDefaultDimensionAndACopyMustMatchTheParameter() {
		priceModel(true);
		FormView dimensional = open("plat_quotescheme");
		// The parameter still matches the new dimensional scheme, so this copy is expected to
		// raise nothing.
		dimensional.invokeOperation("copy");
		priceModel(false);
		FormView plain = open("plat_quotescheme");
		// The same dimensional form is copied after the parameter is turned off, which raises the
		// single ENABLE_FIRST expected below.
		dimensional.invokeOperation("copy");

		assertEquals(priceTax.getPkValue(), ((DynamicObject) dimensional.getModel().getValue("quoteentity")).getPkValue());
		assertEquals(true, dimensional.getModel().getValue("isnewmode"));
		assertEquals(dimension.getPkValue(), ((DynamicObject) plain.getModel().getValue("pricedimension")).getPkValue());
		assertNull(plain.getModel().getValue("quoteentity"));
		assertEquals(false, plain.getModel().getValue("isnewmode"));
		assertEquals(List.of(ENABLE_FIRST), dimensional.getNotifications());
	}

	@Test
	void aNewSchemeGroupQuotesOnThePriceModelWhenItIsOnAndACopyMustMatchTheParameter() {
		priceModel(true);
		FormView dimensional = open("msbd_quoteschemegroup");
		priceModel(false);
		FormView plain = open("msbd_quoteschemegroup");
		// This copy runs while the parameter is off, which matches the plain group, so it is
		// silent; the copy after the switch to on raises DISABLE_FIRST.
		plain.invokeOperation("copy");
		priceModel(true);
		plain.invokeOperation("copy");

		assertEquals(priceTax.getPkValue(), ((DynamicObject) dimensional.getModel().getValue("quoteentity")).getPkValue());
		assertNull(plain.getModel().getValue("quoteentity"));
		assertEquals(List.of(DISABLE_FIRST), plain.getNotifications());
	}

	@Test
	void aNewQuoteStrategyTakesTheParameterAndACopyMustMatchIt() {
		priceModel(true);
		FormView dimensional = open("plat_quotestrategy");
		priceModel(false);
		FormView plain = open("plat_quotestrategy");
		// Both copies run with the parameter off, so only the dimensional strategy complains and
		// the plain form's notifications stay empty.
		dimensional.invokeOperation("copy");
		plain.invokeOperation("copy");

		assertEquals(true, dimensional.getModel().getValue("isnewmode"));
		assertEquals(false, plain.getModel().getValue("isnewmode"));
		assertEquals(List.of(ENABLE_FIRST), dimensional.getNotifications());
		assertEquals(List.of(), plain.getNotifications());
	}

	@Test
	void aQuoteSchemeSavedInItsFormAppearsInItsList() {
		FormView form = open("plat_quotescheme");
		form.getModel().setValue("number", "QS-FORM");

		assertTrue(form.invokeOperation("save").isSuccess());
		// Opened without setMainOrgs, so the new scheme must appear under the fixture's default
		// org filter.
		ListView view = HostFixture.openList("plat_quotescheme", new HashMap<>());
		assertTrue(pks(view.getRows()).contains(form.getModel().getDataEntity().getPkValue()));
	}

	@Test
	void theSchemeListShowsTheSchemesOfTheModeInForceUntilASearchAndCopiesOnlyOneMatchingScheme() {
		DynamicObject org = saved("bos_org", "number", "ORG-QUOTE");
		DynamicObject dimensional = saved("plat_quotescheme", "org", org, "isnewmode", true, "quoteentity", priceTax);
		DynamicObject plain = saved("plat_quotescheme", "org", org, "isnewmode", false);
		priceModel(true);
		ListView view = list("plat_quotescheme", new HashMap<>(), org);
		Map<String, Object> fromStrategy = new HashMap<>();
		// With this custom param the list is treated as a lookup opened from a strategy; the test
		// expects it to have no default mode filter and to show both schemes.
		fromStrategy.put("schemeList_isFrom_strategyF7", "1");
		ListView lookup = list("plat_quotescheme", fromStrategy, org);

		// The first filter column is the mode filter; with the parameter on its default is "1", so
		// only the dimensional scheme is listed until search drops it.
		assertEquals(List.of("1"), view.getFilterColumns().get(0).getDefaultValues());
		assertEquals(List.of(dimensional.getPkValue()), pks(view.getRows()));
		assertEquals(List.of(dimensional.getPkValue(), plain.getPkValue()), pks(view.search()));
		assertEquals(List.of(), lookup.getFilterColumns().get(0).getDefaultValues());
		assertEquals(List.of(dimensional.getPkValue(), plain.getPkValue()), pks(lookup.getRows()));

		select(view, dimensional.getPkValue(), plain.getPkValue());
		view.invokeOperation("copy");
		// The same key selected twice counts as one record, so the batch-copy notice is not
		// raised; the plain scheme conflicts with the parameter being on and gives DISABLE_FIRST,
		// while the matching dimensional copy is silent.
		select(view, plain.getPkValue(), plain.getPkValue());
		view.invokeOperation("copy");
		select(view, dimensional.getPkValue());
		view.invokeOperation("copy");

		assertEquals(List.of("不支持批量复制，请重新选择数据。", DISABLE_FIRST), view.getNotifications());
	}

	@Test
	void theStrategyListShowsTheStrategiesOfTheModeInForceAndCopiesOnlyAMatchingOne() {
		DynamicObject org = saved("bos_org", "number", "ORG-STRATEGY");
		DynamicObject dimensional = saved("plat_quotestrategy", "org", org, "isnewmode", true);
		DynamicObject plain = saved("plat_quotestrategy", "org", org, "isnewmode", false);
		priceModel(false);
		ListView view = list("plat_quotestrategy", new HashMap<>(), org);

		// With the parameter off the mode filter defaults to "0", so only the plain strategy is
		// listed.
		assertEquals(List.of("0"), view.getFilterColumns().get(0).getDefaultValues());
		assertEquals(List.of(plain.getPkValue()), pks(view.getRows()));

		select(view, plain.getPkValue(), dimensional.getPkValue());
		view.invokeOperation("copy");
		select(view, dimensional.getPkValue());
		view.invokeOperation("copy");
		select(view, plain.getPkValue());
		view.invokeOperation("copy");

		assertEquals(List.of("不支持批量复制，请重新选择数据。", ENABLE_FIRST), view.getNotifications());
	}

	@Test
	void theSchemeGroupListCopiesOnlyAGroupOfTheModeInForce() {
		DynamicObject org = saved("bos_org", "number", "ORG-GROUP");
		// Groups are saved without isnewmode, so the expected notices show that having a
		// quoteentity is what marks a group as dimensional.
		DynamicObject dimensional = saved("msbd_quoteschemegroup", "org", org, "quoteentity", priceTax);
		DynamicObject plain = saved("msbd_quoteschemegroup", "org", org);
		priceModel(false);
		ListView view = list("msbd_quoteschemegroup", new HashMap<>(), org);

		select(view, dimensional.getPkValue(), plain.getPkValue());
		view.invokeOperation("copy");
		// A duplicated selection of one group is expected to count as a single copy and give
		// ENABLE_FIRST, since the parameter is still off.
		select(view, dimensional.getPkValue(), dimensional.getPkValue());
		view.invokeOperation("copy");
		priceModel(true);
		select(view, plain.getPkValue());
		view.invokeOperation("copy");
		select(view, dimensional.getPkValue());
		// The parameter is on by now, so copying the dimensional group is expected to raise
		// nothing and adds no third entry.
		view.invokeOperation("copy");

		assertEquals(List.of("不支持批量复制，请重新选择数据。", ENABLE_FIRST, DISABLE_FIRST), view.getNotifications());
	}

	@Test
	void onlyOneDisabledRegisteredPriceServiceIsOpenedForChangeAndTheListIsRefreshedAfter() {
		DynamicObject org = saved("bos_org", "number", "ORG-PRICESERVICE");
		DynamicObject disabled = saved("pmp_priceserviceregister", "org", org, "number", "PS-OFF", "enable", false);
		DynamicObject enabled = saved("pmp_priceserviceregister", "org", org, "number", "PS-ON", "enable", true);
		ListView view = list("pmp_priceserviceregister", new HashMap<>(), org);

		select(view, disabled.getPkValue(), enabled.getPkValue());
		// Only the third modify, with a single disabled record selected, passes both checks; the
		// first two add the two expected notices.
		view.invokeOperation("modify");
		select(view, enabled.getPkValue());
		view.invokeOperation("modify");
		select(view, disabled.getPkValue());
		view.invokeOperation("modify");

		assertEquals(List.of("每次仅允许变更一条记录。", "使用状态必须为禁用才能变更。"), view.getNotifications());
		// Index 0 holds because only the last modify is expected to open a form.
		BillShowParameter shown = (BillShowParameter) view.getShownForms().get(0);
		assertEquals(disabled.getPkValue(), shown.getPkId());
		assertEquals(BillOperationStatus.EDIT, shown.getBillStatus());
		assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
		// The key "mofify" is read exactly as spelled, since the custom param is stored under that
		// name.
		assertEquals(Boolean.TRUE, shown.getCustomParam("mofify"));

		// Closing the shown form is expected to refresh the list, which shows up as an emptied
		// selection.
		view.openShownForm(0).close();

		assertTrue(view.<BillList>getControl("billlistap").getSelectedRows().isEmpty());
	}
}
