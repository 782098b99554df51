/*
 * Checks the order lists and the import of orders and batch changes; each test seeds its own
 * organizations, operator groups, suppliers and user permissions through the host fixture. list
 * opens the bos_list form over a given bill entity and casts the view to ListView, so tests can
 * set main orgs, read rows and click hyperlinks. The import tests call importData on an opened
 * bill form. They read one OperationResult per record, which is null where the import was refused,
 * together with the notifications the form raised.
 */
package kd.scmc.pm.formplugin.order;

import static kd.scmc.pm.HostFixture.object;
import static kd.scmc.pm.HostFixture.pmParams;
import static kd.scmc.pm.HostFixture.reference;
import static kd.scmc.pm.HostFixture.row;
import static kd.scmc.pm.HostFixture.save;
import static kd.scmc.pm.HostFixture.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.pm.HostFixture;

/**
 * The order lists and imports: the operator group isolation of the lists, the batch change list's link to its
 * orders, and the checks of the order and batch change imports.
 */
class PurOrderListAndImportTest {

	private static DynamicObject org;

	@BeforeAll
	static void boot() {
		HostFixture.boot();
		org = saved("bos_org", "number", "ORG-IMP", "name", "Importing");
	}

	private static ListView list(String billFormId) {
		ListShowParameter parameter = new ListShowParameter();
		parameter.setFormId("bos_list");
		parameter.setBillFormId(billFormId);
		return (ListView) FormView.open(parameter);
	}

	@Test
	void withOperatorGroupsIsolatedTheListShowsTheUsersGroupsOrders() {
		DynamicObject isolated = saved("bos_org", "number", "ORG-ISO");
		// Operator group isolation is switched on for this org only. User 1 is an operator of
		// G-MINE alone, so PO-MINE is expected in the list and PO-THEIRS is not.
		pmParams(isolated, "foperatorgroupisolate", true);
		DynamicObject mine = saved("bd_operatorgroup", "number", "G-MINE", "createorg", isolated, "operatorgrouptype",
				"CGZ");
		DynamicObject theirs = saved("bd_operatorgroup", "number", "G-THEIRS", "createorg", isolated,
				"operatorgrouptype", "CGZ");
		saved("bd_operator", "operatorid", saved("bos_user", "id", 1L, "number", "u1"), "operatorgrpid",
				mine.getPkValue(), "opergrptype", "CGZ", "invalid", false);
		DynamicObject seen = saved("pm_purorderbill", "billno", "PO-MINE", "org", isolated, "operatorgroup", mine);
		DynamicObject hidden = saved("pm_purorderbill", "billno", "PO-THEIRS", "org", isolated, "operatorgroup",
				theirs);

		ListView view = list("pm_purorderbill");
		// The main orgs restrict the list to the isolated org before its rows are read.
		view.setMainOrgs(List.of((Long) isolated.getPkValue()));
		List<Object> shown = view.getRows().stream().map(DynamicObject::getPkValue).toList();

		assertTrue(shown.contains(seen.getPkValue()));
		assertFalse(shown.contains(hidden.getPkValue()));
	}

	@Test
	void aBatchChangeRowLinksToItsOrder() {
		DynamicObject change = object("pm_batxpurorderbill", "billno", "BX-LINK");
		DynamicObject line = row(change, "entryentity", "xsbillid", 777L, "xsbillno", "PO-777");
		save(change);
		ListView view = list("pm_batxpurorderbill");

		// The click on the bill number is expected to be cancelled for the list. In its place,
		// order 777, taken from the row's xsbillid, is shown in view status.
		assertTrue(view.clickHyperLink("xsbillno", change.getPkValue(), line.getPkValue()).isCancel());

		BillShowParameter shown = (BillShowParameter) view.getShownForms().get(0);
		assertEquals("pm_purorderbill", shown.getFormId());
		assertEquals(777L, shown.getPkId());
		assertEquals(OperationStatus.VIEW, shown.getStatus());
	}

	@Test
	void anOrderIsImportedOnlyIntoAPermittedOrgAndFromAPurchaseSupplier() {
		saved("bd_supplier", "number", "S-IMP", "bizfunction", ",2,");
		DynamicObject orderForm = object("bos_entityobject");
		orderForm.set("id", "pm_purorderbill");
		saved("bos_billtype", "number", "BT-IMP", "billformid", orderForm);
		Map<String, Object> order = new HashMap<>();
		order.put("billno", "PO-IMP");
		order.put("billtype", reference("BT-IMP"));
		order.put("org", reference("ORG-IMP"));
		order.put("supplier", reference("S-IMP"));
		FormView view = HostFixture.open("pm_purorderbill");

		// Before any permission is saved, the import is refused for the org given by number and
		// again for the org given by id. Each notification names the org by the value given.
		List<OperationResult> refused = view.importData(List.of(order));
		Map<String, Object> byId = new HashMap<>(order);
		byId.put("org", Map.of("id", org.getPkValue()));
		List<OperationResult> refusedById = view.importData(List.of(byId));
		// Granting user 1 the org lets a second form accept it. The supplier S-IMP, whose
		// bizfunction is only ",2,", is then refused, and S-OUT, created in another org, is
		// refused as outside this org's scope.
		saved("perm_userorg", "user", 1L, "org", org, "viewtype", "02");
		FormView permitted = HostFixture.open("pm_purorderbill");
		List<OperationResult> wrongSupplier = permitted.importData(List.of(order));
		saved("bd_supplier", "number", "S-OUT", "bizfunction", ",1,2,3,4,", "createorg",
				saved("bos_org", "number", "ORG-OUT"));
		Map<String, Object> outOfScope = new HashMap<>(order);
		outOfScope.put("supplier", reference("S-OUT"));
		List<OperationResult> supplierOutOfScope = permitted.importData(List.of(outOfScope));

		assertNull(refused.get(0));
		assertEquals("采购组织“ORG-IMP”不在用户权限范围内。", view.getNotifications().get(0));
		assertNull(refusedById.get(0));
		assertEquals("采购组织“" + org.getPkValue() + "”不在用户权限范围内。", view.getNotifications().get(1));
		assertNull(wrongSupplier.get(0));
		assertTrue(permitted.getNotifications().get(0).startsWith("订货供应商“S-IMP”"), permitted.getNotifications()::toString);
		assertNull(supplierOutOfScope.get(0));
		assertEquals("订货供应商“S-OUT”不在该采购组织的使用范围内。", permitted.getNotifications().get(1));
	}

	@Test
	void aBatchChangeImportInAnIsolatedOrgNeedsTheUsersOperatorGroup() {
		DynamicObject isolated = saved("bos_org", "number", "ORG-BX-ISO");
		// The org isolates operator groups and the user may use it, but the record names no
		// operator, which the import is expected to demand.
		pmParams(isolated, "foperatorgroupisolate", true);
		saved("perm_userorg", "user", 1L, "org", isolated, "viewtype", "02");
		Map<String, Object> change = new HashMap<>();
		change.put("billno", "BX-IMP");
		change.put("org", reference("ORG-BX-ISO"));
		FormView view = HostFixture.open("pm_batxpurorderbill");

		assertNull(view.importData(List.of(change)).get(0));
		assertEquals("当前采购组织已启用业务组隔离，请填写采购员。", view.getNotifications().get(0));
	}

	@Test
	void twoBatchChangesImportedInARowBothTakeTheirChangeDate() {
		saved("perm_userorg", "user", 1L, "org", saved("bos_org", "number", "ORG-BX2"), "viewtype", "02");
		List<Map<String, Object>> changes = new ArrayList<>();
		// Both records go into one importData call, so the check covers the second record as well
		// as the first.
		for (String billNo : new String[] { "BX-IMP1", "BX-IMP2" }) {
			Map<String, Object> change = new HashMap<>();
			change.put("billno", billNo);
			change.put("org", reference("ORG-BX2"));
			changes.add(change);
		}

		List<OperationResult> imported = HostFixture.open("pm_batxpurorderbill").importData(changes);

		for (OperationResult result : imported) {
			assertTrue(result.isSuccess(), () -> result.getAllErrorOrValidateInfo().toString());
			// changedate is never put in the records, so its value comes from the import itself.
			assertTrue(BusinessDataServiceHelper.loadSingle(result.getSuccessPkIds().get(0), "pm_batxpurorderbill")
					.get("changedate") instanceof Date);
		}
	}
}
