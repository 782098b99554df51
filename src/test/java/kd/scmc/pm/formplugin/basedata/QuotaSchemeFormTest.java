/*
 * Drives the quota scheme form through HostFixture: each test opens a fresh view, changes model
 * values or invokes operations and toolbar items, then checks values, field visibility and the
 * notifications the view has collected. Notifications are read by position, so the order of the
 * calls before an assertion decides which message sits at index 0 or 1. Several expectations are
 * computed from the current date, so they follow the day the tests run on.
 */
package kd.scmc.pm.formplugin.basedata;

import static kd.scmc.pm.HostFixture.date;
import static kd.scmc.pm.HostFixture.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.scmc.pm.HostFixture;
import kd.scmc.pm.business.service.quotamodel.pojo.QuotaCalculateDTO;

/**
 * The quota scheme form (pm_quota): its validity rows and their suppliers, and the calculation cycle of a dynamic
 * ratio.
 */
class QuotaSchemeFormTest {

	/**
	 * Runs once before any test in the class; JUnit needs the method to be static under its
	 * default per-method lifecycle.
	 */
	@BeforeAll
	static void boot() {
		HostFixture.boot();
	}

	/**
	 * Renders a LocalDate as ISO text such as 2024-04-01 and parses it with the fixture's date, so
	 * computed days compare equal to the Date values the model holds.
	 */
	private static Date day(LocalDate day) {
		return date(day.toString());
	}

	@Test
	void aNewSchemeIsValidFromTodayAndADynamicRatioShowsItsMonthlyCycle() {
		FormView view = HostFixture.open("pm_quota");

		// A new view already has validity row 0, starting today and ending 2099-12-31; the cycle
		// field stays hidden until the quota type changes.
		assertEquals(day(LocalDate.now()), view.getModel().getValue("effectdate", 0));
		assertEquals(date("2099-12-31"), view.getModel().getValue("expirydate", 0));
		assertFalse(view.isVisible("calculatecycle"));

		view.getModel().setValue("quotatype", "C");

		assertTrue(view.isVisible("calculatecycle"));
		assertTrue(view.isVisible("startmonthday"));
		assertEquals("C", view.getModel().getValue("calculatecycle"));
		assertEquals("A", view.getModel().getValue("startmonthday"));
	}

	@Test
	void validityRowsMustRunForwardAndNotOverlap() {
		FormView view = HostFixture.open("pm_quota");
		// Today is later than 2020-01-01, so this expiry would run backwards; the form refuses it,
		// row 0 keeps 2099-12-31 and the first notification says why.
		view.getModel().setValue("expirydate", "2020-01-01", 0);

		// Row 1 runs from 2030-01-01 to 2099-12-31, inside row 0's range of today to 2099-12-31;
		// unlike row 0, its refused expiry is cleared to null rather than restored.
		view.getModel().createNewEntryRow("entryentity");
		view.getModel().setValue("effectdate", "2030-01-01", 1);
		view.getModel().setValue("expirydate", "2099-12-31", 1);

		assertEquals(date("2099-12-31"), view.getModel().getValue("expirydate", 0));
		assertEquals("失效日期需大于等于生效日期。", view.getNotifications().get(0));
		assertNull(view.getModel().getValue("expirydate", 1));
		assertEquals("当前输入的行与第1行有效期重叠，请重新输入。", view.getNotifications().get(1));
	}

	@Test
	void aSupplierIsOnceInAValidityRowAndARowIsAddedOnlyToTheSelectedValidity() {
		DynamicObject first = saved("bd_supplier", "number", "QS-S1");
		FormView view = HostFixture.open("pm_quota");

		// With no validity row selected the operation adds no supplier row and only notifies.
		view.invokeOperation("newsubentry");
		assertEquals(0, view.getModel().getEntryRowCount("subentryentity"));
		assertEquals("请选择有效期分录行。", view.getNotifications().get(0));

		// Selecting row 0 makes the supplier rows added next belong to that validity.
		view.clickRow("entryentity", 0);
		view.invokeOperation("newsubentry");
		view.invokeOperation("newsubentry");
		view.getModel().setValue("supplier", first.getPkValue(), 0);
		// The second row gets the same supplier: the row stays, so the count is 2, but its
		// supplier is cleared and the duplicate message follows the earlier one at index 1.
		view.getModel().setValue("supplier", first.getPkValue(), 1);

		assertEquals(2, view.getModel().getEntryRowCount("subentryentity"));
		assertEquals(first.getPkValue(), ((DynamicObject) view.getModel().getValue("supplier", 0)).getPkValue());
		assertNull(view.getModel().getValue("supplier", 1));
		assertEquals("有效期内该供应商已存在。", view.getNotifications().get(1));
	}

	@Test
	void theSupplierLookupNeedsTheOrganisationAndOffersPurchaseSuppliersNotHeld() {
		// Both suppliers carry the same bizfunction text ",1,"; only purchasehold differs, so the
		// filtered list separates them by that flag.
		DynamicObject buying = saved("bd_supplier", "number", "QS-BUY", "bizfunction", ",1,", "purchasehold", false);
		DynamicObject held = saved("bd_supplier", "number", "QS-HELD", "bizfunction", ",1,", "purchasehold", true);
		FormView view = HostFixture.open("pm_quota");

		// Without an org the lookup is cancelled: beforeF7Select yields null and the form asks for
		// the organisation.
		assertNull(view.beforeF7Select("supplier", 0));
		assertEquals("请选择采购组织。", view.getNotifications().get(0));

		view.getModel().setValue("org", HostFixture.currentOrg().getPkValue());
		ListShowParameter lookup = view.beforeF7Select("supplier", 0);
		// offered applies the lookup's filters to the stored bd_supplier records and returns the
		// primary keys that match.
		List<Object> offered = HostFixture.offered("bd_supplier", lookup);

		assertTrue(offered.contains(buying.getPkValue()));
		assertFalse(offered.contains(held.getPkValue()));
	}

	@Test
	void aDynamicRatioIsSubmittedOnlyWithTheStartOfItsCycle() {
		FormView view = HostFixture.open("pm_quota");
		view.getModel().setValue("quotatype", "C");
		// With cycle A, submit fails until startday holds a date; clickItem reports the outcome as
		// a boolean.
		view.getModel().setValue("calculatecycle", "A");

		assertFalse(view.clickItem("tbmain", "bar_submit", "submit"));
		assertEquals("计算周期是日时，日期字段是必填项。", view.getNotifications().get(0));

		view.getModel().setValue("startday", "2024-05-01");
		assertTrue(view.clickItem("tbmain", "bar_submit", "submit"));
	}

	@Test
	void aQuarterlyCycleStartsEachQuarterAndAYearlyOneKeepsOnlyItsYearStart() {
		// Taken from the clock, so the expected quarter and year starts belong to the year the
		// test runs in.
		int year = LocalDate.now().getYear();
		FormView view = HostFixture.open("pm_quota");
		view.getModel().setValue("quotatype", "C");

		// Cycle D fills the second quarter start with 1 April of this year and shows the fourth
		// quarter field.
		view.getModel().setValue("calculatecycle", "D");
		assertEquals(day(LocalDate.of(year, 4, 1)), view.getModel().getValue("startseasontwo"));
		assertTrue(view.isVisible("startseasonfour"));

		// Switching from D to E: startseasonone is given a value, yet once submit succeeds it is
		// empty and hidden while startyearday holds 1 January of this year.
		view.getModel().setValue("calculatecycle", "E");
		view.getModel().setValue("startseasonone", "2024-01-01");
		assertTrue(view.clickItem("tbmain", "bar_submit", "submit"));

		assertEquals(day(LocalDate.of(year, 1, 1)), view.getModel().getValue("startyearday"));
		assertNull(view.getModel().getValue("startseasonone"));
		assertFalse(view.isVisible("startseasonone"));
	}

	@Test
	void aStoredDynamicSchemeShowsTheFieldOfItsCycle() {
		// Built and saved directly rather than through the form, then reopened by its key, so the
		// visibility checked below comes from opening a stored scheme.
		DynamicObject scheme = HostFixture.object("pm_quota", "number", "QS-STORED", "quotatype", "C",
				"calculatecycle", "D");
		HostFixture.save(scheme);

		FormView view = HostFixture.open("pm_quota", scheme.getPkValue());

		// The expected field comes from QuotaCalculateDTO's part-field list at index 2 plus the
		// current season, e.g. index 4 when getCurrentSeason returns 2, so it follows the run date
		// instead of naming a field.
		String season = QuotaCalculateDTO.getPartFieldList().get(2 + QuotaCalculateDTO.getCurrentSeason());
		assertTrue(view.isVisible("calculatecycle"));
		assertTrue(view.isVisible(season));
		assertNotNull(season);
	}
}
