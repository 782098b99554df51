/*
 * Exercises ConvertServiceHelper.push from requisitions and mall orders into inquiries, demands
 * and purchase orders, along with the mall order validator, the supplier-collaboration switch and
 * the collaboration view of a requisition. Each conversion test builds and saves its source
 * records with HostFixture, pushes the whole source bill by primary key and asserts on the first
 * target returned. Custom parameters, passed as string pairs, steer the conversion: a form id with
 * a JSON payload naming a linked record, or row values keyed by requisition entry id. The org and
 * currency made once in boot are shared by every requisition.
 */
package kd.scmc.pm.formplugin.botp;

import static kd.scmc.pm.HostFixture.messages;
import static kd.scmc.pm.HostFixture.n;
import static kd.scmc.pm.HostFixture.object;
import static kd.scmc.pm.HostFixture.operate;
import static kd.scmc.pm.HostFixture.row;
import static kd.scmc.pm.HostFixture.save;
import static kd.scmc.pm.HostFixture.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.host.DataStore;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.scmc.pm.HostFixture;
import kd.scmc.pm.business.helper.SuppCollaHepler;
import kd.scmc.pm.validation.order.MalOrderValidator;

/**
 * The conversions of requisitions and mall orders, for inquiries, the collaboration app's demands and purchase
 * orders, and the supplier-collaboration checks.
 */
class SupplierCollaborationConversionTest {

	private static DynamicObject org;
	private static DynamicObject currency;

	@BeforeAll
	static void boot() {
		HostFixture.boot();
		org = saved("bos_org", "number", "ORG-COL");
		currency = saved("bd_currency", "number", "USD-COL", "amtprecision", 2);
	}

	/**
	 * Builds and saves one requisition with a row per quantity string, each row getting a newly
	 * saved material purchase info; supplier may be null when the test needs none.
	 */
	private static DynamicObject requisition(DynamicObject supplier, String... qtys) {
		DynamicObject bill = object("pm_purapplybill", "billno", "PR-COL", "org", org, "supplier", supplier,
				"currency", currency);
		for (String qty : qtys) {
			row(bill, "billentry", "qty", n(qty), "material", saved("bd_materialpurchaseinfo", "number", "MP"));
		}
		return save(bill);
	}

	/**
	 * Selects the whole source bill by key and returns the converted targets. params alternates
	 * names and values, both cast to String: an odd count throws ArrayIndexOutOfBoundsException
	 * and a non-string value ClassCastException.
	 */
	private static List<DynamicObject> push(String source, String target, DynamicObject bill, Object... params) {
		PushArgs args = new PushArgs();
		args.setSourceEntityNumber(source);
		args.setTargetEntityNumber(target);
		args.setSelectedRows(List.of(new ListSelectedRow(bill.getPkValue())));
		for (int i = 0; i < params.length; i += 2) {
			args.addCustomParam((String) params[i], (String) params[i + 1]);
		}
		return ConvertServiceHelper.push(args).getTargets();
	}

	@Test
	void anInquiryFromARequisitionGetsTheUsersPurchaser() {
		// A purchaser keyed by user 1L, enabled as "1" and in status C; the pushed inquiry is
		// expected to take this person and its phone.
		DynamicObject person = saved("pur_bizperson", "user", 1L, "enable", "1", "status", "C", "phone", "555-01");

		DynamicObject inquiry = push("pm_purapplybill", "sou_inquiry", requisition(null, "3")).get(0);

		assertEquals(person.getPkValue(), inquiry.get("person_id"));
		assertEquals("555-01", inquiry.get("phone"));
		// One requisition row gives one inquiry row.
		assertEquals(1, inquiry.getDynamicObjectCollection("billentry").size());
	}

	@Test
	void demandsPushedFromTasksTakeTheTasksOrgAndAreKeptByTheCollaborationApp() {
		DynamicObject bill = requisition(null, "2");
		Object entryId = bill.getDynamicObjectCollection("billentry").get(0).getPkValue();
		DynamicObject demandOrg = saved("bos_org", "number", "ORG-DEMAND");
		// The task links to the requisition row through srcentryid, the entry key as text, and
		// carries the org and extdata record the demand should inherit.
		DynamicObject task = saved("pssc_mytask", "srcentryid", String.valueOf(entryId), "sourceorg", demandOrg.getPkValue(),
				"sourcetype", saved("pds_extdata", "isselloff", true).getPkValue(), "srctype",
				saved("pbd_sourceflow", "number", "SF").getPkValue());

		// The data parameter is JSON naming the task key, read together with formId pssc_mytask.
		DynamicObject demand = push("pm_purapplybill", "src_demand", bill, "formId", "pssc_mytask", "data",
				"{\"t\":" + task.getPkValue() + "}").get(0);

		assertEquals(demandOrg.getPkValue(), demand.getDynamicObject("org").getPkValue());
		// The extdata's boolean isselloff true arrives on the demand as the code "A".
		assertEquals("A", demand.get("isselloff"));
		assertEquals(currency.getPkValue(), demand.getDynamicObject("curr").getPkValue());
		// The demand is found in the store, so the push itself has kept it.
		assertTrue(DataStore.find("src_demand", demand.getPkValue()) != null);
	}

	@Test
	void anOrderForCollaborationLeavesTheSupplierToTheContract() {
		// The requisition names supplier S-REQ, yet the order must take the contract's supplier.
		DynamicObject bill = requisition(saved("bd_supplier", "number", "S-REQ"), "4");
		Object entryId = bill.getDynamicObjectCollection("billentry").get(0).getPkValue();
		DynamicObject contractSupplier = saved("bd_supplier", "number", "S-CON");
		DynamicObject contract = object("src_contract", "billno", "CT-1", "taxtype", "1");
		// The contract row points back to the requisition entry through sourceentryid; its prices
		// agree, 8 at 13 percent tax giving 9.04.
		row(contract, "entryentity", "sourceentryid", String.valueOf(entryId), "supplier", contractSupplier,
				"currency", currency, "price", n("8"), "taxprice", n("9.04"), "taxrate", n("13"), "cfmqty", n("4"),
				"orderqty", n("0"), "dctrate", n("0"));
		save(contract);
		Object contractEntry = contract.getDynamicObjectCollection("entryentity").get(0).getPkValue();

		// issuppcolla true with formId src_contract and JSON naming the contract entry;
		// invokebizservice is passed as src.
		DynamicObject order = push("pm_purapplybill", "pm_purorderbill", bill, "issuppcolla", "true", "formId",
				"src_contract", "data", "{\"c\":" + contractEntry + "}", "invokebizservice", "src").get(0);

		assertEquals(contractSupplier.getPkValue(), order.getDynamicObject("supplier").getPkValue());
		DynamicObject line = order.getDynamicObjectCollection("billentry").get(0);
		// The line's tax-inclusive price is the contract's taxprice, and the contract is recorded
		// as the line's source.
		assertEquals(0, n("9.04").compareTo(line.getBigDecimal("priceandtax")));
		assertEquals("src_contract", line.get("soubillentity"));
		assertEquals(Boolean.TRUE, order.get("istax"));
	}

	@Test
	void aContactPushTakesTheRowValuesTheCallerGives() {
		DynamicObject bill = requisition(null, "1");
		Object entryId = bill.getDynamicObjectCollection("billentry").get(0).getPkValue();
		DynamicObject supplier = saved("bd_supplier", "number", "S-CONTACT");
		DynamicObject lastOrder = object("pm_purorderbill");
		row(lastOrder, "billentry", "qty", n("1"), "entrycomment", "x");

		// pssccontact switches to caller-supplied values: reqHeadProperties lists the head field
		// supplier, whose value follows under its own name, and the requisition entry key maps to
		// JSON of row values, so qty 6 replaces the requisition's 1.
		DynamicObject order = push("pm_purapplybill", "pm_purorderbill", bill, "pssccontact", "contact",
				"reqHeadProperties", "supplier", "supplier", String.valueOf(supplier.getPkValue()),
				String.valueOf(entryId), "{\"qty\":\"6\",\"entrycomment\":\"rush\"}").get(0);

		assertEquals(supplier.getPkValue(), order.getDynamicObject("supplier").getPkValue());
		DynamicObject line = order.getDynamicObjectCollection("billentry").get(0);
		assertEquals(0, n("6").compareTo(line.getBigDecimal("qty")));
		assertEquals("rush", line.get("entrycomment"));
	}

	@Test
	void aMallOrderOfAnotherPlatformBecomesAnOrderOfThatPlatform() {
		// The purchaser is found through the operator: a bos_user saved first, then a
		// pur_bizperson pointing at it.
		DynamicObject operator = saved("bos_user", "number", "buyer");
		DynamicObject person = saved("pur_bizperson", "person", operator.getPkValue());
		DynamicObject mall = object("mal_order", "operator", operator, "reqperson", 9L, "platform", "2", "jdorderid",
				"JD-1");
		row(mall, "entryentity", "jdorder", "JD-1-1", "goods", 77L, "goodsdesc", "Paper");
		save(mall);

		// The target keeps platform "2" as srctype, the JD order id and each goods description.
		DynamicObject order = push("mal_order", "pur_order", mall).get(0);

		assertEquals(person.getPkValue(), order.get("person_id"));
		assertEquals("2", order.get("srctype"));
		assertEquals("JD-1", order.get("jdorderid"));
		assertEquals("Paper", order.getDynamicObjectCollection("materialentry").get(0).get("goodsdesc"));
	}

	@Test
	void anOrderFromAnotherPlatformsMallIsNeitherUnauditedNorChanged() {
		// Two mall orders differ only in platform, "2" against "1"; each purchase order names one
		// of them as its row source.
		DynamicObject other = saved("mal_order", "platform", "2");
		DynamicObject own = saved("mal_order", "platform", "1");
		DynamicObject fromOther = object("pm_purorderbill", "billno", "PO-MAL");
		row(fromOther, "billentry", "srcbillentity", "mal_order", "srcbillid", other.getPkValue());
		DynamicObject fromOwn = object("pm_purorderbill", "billno", "PO-OWN");
		row(fromOwn, "billentry", "srcbillentity", "mal_order", "srcbillid", own.getPkValue());
		DynamicObject alsoFromOther = object("pm_purorderbill", "billno", "PO-MAL2");
		row(alsoFromOther, "billentry", "srcbillentity", "mal_order", "srcbillid", other.getPkValue());

		// Unauditing both unsaved orders yields exactly one validator message, for the order from
		// platform 2.
		assertEquals(List.of("电商平台采购订单不允许反审核。"),
				messages(operate("unaudit", "pm_purorderbill", fromOther, fromOwn), MalOrderValidator.class));
		// Once saved, the errors name exactly the two orders from platform 2, in the order they
		// were passed.
		save(fromOther);
		save(alsoFromOther);
		assertEquals(List.of(fromOther.getPkValue(), alsoFromOther.getPkValue()),
				operate("unaudit", "pm_purorderbill", fromOther, alsoFromOther).getAllErrorOrValidateInfo().stream()
						.map(error -> error.getPkValue()).collect(Collectors.toList()));
		// A business change of such an order is refused with a single message.
		assertEquals(List.of("电商平台的“采购订单”不允许变更。"),
				messages(operate("bizchange", "pm_purorderbill", fromOther), MalOrderValidator.class));
	}

	@Test
	void aSupplierCollaboratesOnlyWithItsSwitchAndTheAppsOn() {
		// The supplier's own flag is not enough: isSuppColla stays false until the pur app
		// parameter for org 0L sets ispur2scm.
		DynamicObject collaborating = saved("bd_supplier", "number", "S-SC", "issuppcolla", true);

		assertFalse(SuppCollaHepler.isSuppColla(collaborating));
		HostFixture.save(object("bos_appparam", "appid", "pur", "org", 0L, "ispur2scm", true));
		assertTrue(SuppCollaHepler.isSuppColla(collaborating));
		// With the app parameter on, a supplier without the flag still does not collaborate.
		assertFalse(SuppCollaHepler.isSuppColla(saved("bd_supplier", "number", "S-NO")));
	}

	@Test
	void theCollaborationAppShowsOneRequisitionRow() {
		// Two rows, and the collaboration form is opened for the second entry only, named through
		// the entryid custom parameter.
		DynamicObject bill = requisition(null, "1", "2");
		Object second = bill.getDynamicObjectCollection("billentry").get(1).getPkValue();
		BillShowParameter parameter = new BillShowParameter();
		parameter.setFormId("pm_purapplybill_pssc");
		parameter.setPkId(bill.getPkValue());
		parameter.setCustomParams(Map.of("entryid", String.valueOf(second)));

		FormView view = FormView.open(parameter);

		assertEquals(1, view.getModel().getEntryRowCount("billentry"));
		// The single row shown is the one named by entryid, not the bill's first row.
		assertEquals(second, view.getModel().getEntryRowEntity("billentry", 0).getPkValue());
		assertEquals(Boolean.FALSE, view.isVisible("titlepanelflex"));
		assertNull(view.isEnabled("totalallamount"));
	}
}
