/*
 * Tests the form that edits a consolidation report's purchase order formula. Opening the form
 * parses the comma-separated, quoted arguments of the formula string into its fields. Confirming
 * rebuilds the formula from the fields, returns it and closes the form, unless the begin date is
 * after the end date. The business type lookup offers only the types that the pm_purorderbill bill
 * type parameters list for the chosen bill types. Forms are opened through FormShowParameter with
 * the formula number as accttype and the argument string as formula.
 */
package kd.scmc.pm.report;

import static kd.scmc.pm.HostFixture.object;
import static kd.scmc.pm.HostFixture.row;
import static kd.scmc.pm.HostFixture.save;
import static kd.scmc.pm.HostFixture.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Query;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.scmc.pm.HostFixture;

/**
 * The purchase order formula form of a consolidation report: it shows the formula's arguments in its fields, writes
 * the fields back as the formula, and offers the business types of the chosen bill types.
 */
class BcmFormulaFormTest {

	/**
	 * The form under test, opened by every test.
	 */
	private static final String FORM = "pm_purorderbcmformula";

	@BeforeAll
	static void boot() {
		HostFixture.boot();
	}

	private static FormView open(String formula) {
		// Opens the quantity formula, the default of these tests.
		return open("PurOrderQty", formula);
	}

	private static FormView open(String formulaNumber, String formula) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(FORM);
		parameter.setCustomParam("accttype", formulaNumber);
		parameter.setCustomParam("formula", formula);
		return FormView.open(parameter);
	}

	@Test
	void theFormulasArgumentsFillTheFieldsAndConfirmWritesThemBack() {
		DynamicObject org = saved("bos_org", "number", "ORG-BCM");
		DynamicObject first = saved("bd_supplier", "number", "S-BCM-1");
		DynamicObject second = saved("bd_supplier", "number", "S-BCM-2");
		saved("bd_operator", "operatornumber", "OP-BCM");
		// Nine quoted arguments are given. The fourth names two supplier numbers joined by a
		// comma, and they fill the multi-valued supplier field with two entries.
		FormView view = open("\"ORG-BCM\",\"\",\"\",\"S-BCM-1,S-BCM-2\",\"OP-BCM\",\"\",\"2025-01-01\",\"2025-12-31\",\"A\"");
		assertEquals(2, view.getModel().getDataEntity().getDynamicObjectCollection("supplier").size());
		// The organisation field holds base data rows, and each row stores the selected id in
		// fbasedataid_id.
		assertEquals(org.getPkValue(), view.getModel().getDataEntity().getDynamicObjectCollection("org").get(0)
				.get("fbasedataid_id"));

		view.click("btn_confirm");
		// Confirm rebuilds "=" plus the formula number plus the same nine arguments in
		// parentheses, unchanged from the input.
		assertEquals("=PurOrderQty(\"ORG-BCM\",\"\",\"\",\"S-BCM-1,S-BCM-2\",\"OP-BCM\",\"\",\"2025-01-01\","
				+ "\"2025-12-31\",\"A\")", view.getReturnData());
		assertTrue(view.isClosed());
		// The two suppliers are distinct records, so the count of two above is two separate
		// entries.
		assertTrue(first.getPkValue() != second.getPkValue());
	}

	@Test
	void theAmountFormulaKeepsItsCurrency() {
		saved("bd_currency", "number", "CNY-BCM");
		// The sixth argument names a currency, which only the amount formula carries.
		FormView view = open("PurOrderAmount", "\"\",\"\",\"\",\"\",\"\",\"CNY-BCM\",\"\",\"\",\"\"");

		view.click("btn_confirm");

		// The currency number comes back in sixth place and the other arguments stay empty.
		assertEquals("=PurOrderAmount(\"\",\"\",\"\",\"\",\"\",\"CNY-BCM\",\"\",\"\",\"\")", view.getReturnData());
	}

	@Test
	void aBeginDateAfterTheEndIsRefused() {
		// The begin date is after the end date, so confirm returns nothing and shows a
		// notification.
		FormView view = open("\"\",\"\",\"\",\"\",\"\",\"\",\"2025-12-31\",\"2025-01-01\",\"A\"");
		view.click("btn_confirm");
		assertNull(view.getReturnData());
		assertEquals(List.of("开始日期应大于结束日期。"), view.getNotifications());
	}

	@Test
	void theBusinessTypesOfferedAreThoseOfTheChosenBillTypes() {
		DynamicObject billType = saved("bos_billtype", "number", "BT-BCM");
		DynamicObject bizType = saved("bd_biztype", "number", "110-BCM");
		DynamicObject other = saved("bd_biztype", "number", "120-BCM");
		// A bill type parameter of pm_purorderbill lists bizType as the bill type's default
		// business type, and it does not list other.
		DynamicObject parameter = object("pm_billtypeparameter", "formid", "pm_purorderbill", "billtype", billType);
		row(parameter, "entryentity", "biztype", bizType, "isdefault", true);
		save(parameter);
		// With no formula and no bill type chosen, the lookup is cancelled, shown here as a null
		// return, and a notification is shown.
		FormView view = open(null);
		assertNull(view.beforeF7Select("biztype", -1));
		assertEquals(List.of("请先选择单据类型。"), view.getNotifications());

		// The bill type field is multi-valued, so it is set with an array of keys.
		view.getModel().setValue("billtype", new Object[] { billType.getPkValue() });
		QFilter[] offered = view.beforeF7Select("biztype", -1).getListFilterParameter().getQFilters()
				.toArray(new QFilter[0]);
		// The lookup's filters are tested against the two types with Query.matches.
		assertTrue(Query.matches(bizType, offered));
		assertTrue(!Query.matches(other, offered));
	}
}
