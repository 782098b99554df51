/*
 * Tests the outsourcing order's save, submit, audit and unaudit operations. Save derives the
 * internal company, settlement organisation and material master, and builds a component list per
 * row from the row's BOM. Submit validates the transaction type and BOM. Audit and unaudit move
 * the linked component lists between statuses and delete pushed collaboration orders. Each test
 * saves its own orders, transaction types and component lists through the fixtures, runs one
 * operation through HostFixture.operate on a batch of bills, and then reloads what is stored to
 * check the outcome.
 */
package kd.scmc.pm.opplugin.om;

import static kd.scmc.pm.HostFixture.messages;
import static kd.scmc.pm.HostFixture.n;
import static kd.scmc.pm.HostFixture.operate;
import static kd.scmc.pm.HostFixture.row;
import static kd.scmc.pm.HostFixture.save;
import static kd.scmc.pm.HostFixture.saved;
import static kd.scmc.pm.OmFixture.change;
import static kd.scmc.pm.OmFixture.order;
import static kd.scmc.pm.OmFixture.push;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.pm.HostFixture;
import kd.scmc.pm.OmFixture;

/**
 * The outsourcing order's save, submit and unaudit: component lists, internal companies, collaboration orders.
 */
class OutsourcingOrderOpTest {

	@BeforeAll
	static void boot() {
		HostFixture.boot();
	}

	/**
	 * Saves a transaction type named after the feed type, so feed type A and feed type C each get
	 * their own record.
	 */
	private static DynamicObject transactionType(String feedType) {
		return saved("mpdm_transactout", "name", "OUT-" + feedType, "feedtype", feedType);
	}

	/**
	 * Finds the component lists by the order's primary key stored in their orderid field.
	 */
	private static DynamicObject[] componentLists(DynamicObject order) {
		return BusinessDataServiceHelper.load("om_componentlist", "*",
				new QFilter[] { new QFilter("orderid", "=", order.getPkValue()) });
	}

	@Test
	void savingAnOrderFedByBomMakesAComponentListOfEachRowAndTakesTheSuppliersInternalCompany() {
		DynamicObject company = saved("bos_org", "number", "ORG-INT");
		DynamicObject component = saved("bd_materialpurchaseinfo", "number", "COMP-1");
		DynamicObject bom = HostFixture.object("pdm_mftbom", "number", "BOM-1");
		// The single BOM row needs 3/2 of a component per unit, and the order row's base quantity
		// of 4 later scales it.
		row(bom, "entry", "entrymaterial", component, "entryqtynumerator", n("3"), "entryqtydenominator", n("2"));
		save(bom);
		DynamicObject master = saved("bd_material", "number", "PROD-1");
		// The supplier carries an internal company, and the assertions expect save to copy it onto
		// the order.
		DynamicObject order = HostFixture.object("pm_om_purorderbill", "billno", "OM-S1", "modeltype", "A",
				"transactiontype", transactionType("A").getPkValue(), "supplier",
				saved("bd_supplier", "number", "SUP-INT", "internal_company", company));
		row(order, "billentry", "baseqty", n("4"), "bomid", bom.getPkValue(), "linetype",
				saved("bd_linetype", "storage", true), "material",
				saved("bd_materialpurchaseinfo", "number", "PROD-1", "masterid", master));

		// Save is run on an unsaved order, so the component list is expected to be made as part of
		// this same save.
		OperationResult result = operate("save", "pm_om_purorderbill", order);

		assertTrue(result.isSuccess(), result::getMessage);
		DynamicObject stored = BusinessDataServiceHelper.loadSingle(order.getPkValue(), "pm_om_purorderbill");
		assertEquals(company.getPkValue(), stored.getDynamicObject("internal_company").getPkValue());
		// The supplier's internal company also becomes the organisation to settle with.
		assertEquals(company.getPkValue(), stored.getDynamicObject("tosettleorg").getPkValue());
		assertEquals(master.getPkValue(),
				stored.getDynamicObjectCollection("billentry").get(0).getDynamicObject("materialmasterid").getPkValue());
		DynamicObject[] lists = componentLists(order);
		assertEquals(1, lists.length);
		// One list is made for the single row and numbered after the order.
		assertEquals("OM-S1-1", lists[0].getString("billno"));
		DynamicObject needed = lists[0].getDynamicObjectCollection("stockentry").get(0);
		assertEquals(component.getPkValue(), needed.getDynamicObject("material").getPkValue());
		// The component quantity is the row's base quantity times the BOM numerator over the
		// denominator: 4 × 3 / 2 = 6.
		assertEquals(n("6"), needed.getBigDecimal("qty"));
	}

	@Test
	void anOrderNeedsItsTransactionTypeAndTheBomsItFeedsByAndOtherFeedsMakeNoComponentList() {
		// The order noType has no transaction type.
		DynamicObject noType = HostFixture.object("pm_om_purorderbill", "billno", "OM-S2");
		// The order noBom has feed type A, but its row has no BOM.
		DynamicObject noBom = HostFixture.object("pm_om_purorderbill", "billno", "OM-S3", "transactiontype",
				transactionType("A").getPkValue());
		row(noBom, "billentry", "baseqty", n("1"), "linetype", saved("bd_linetype", "storage", true));
		// The order otherFeed has feed type C and no BOM, which the validator accepts.
		DynamicObject otherFeed = HostFixture.object("pm_om_purorderbill", "billno", "OM-S4", "transactiontype",
				transactionType("C").getPkValue());
		row(otherFeed, "billentry", "baseqty", n("1"));

		// The three orders are submitted in one batch, so each validator message can be matched to
		// one bill and the successes can be checked separately.
		OperationResult result = operate("submit", "pm_om_purorderbill", noType, noBom, otherFeed);

		// Only the messages of PurOmOrderSaveValidator are compared, one per failing bill, in
		// batch order.
		assertEquals(List.of("请填写“委外事务类型”。", "请填写第1行“BOM”。"), messages(result, PurOmOrderSaveValidator.class));
		assertEquals(List.of(otherFeed.getPkValue()), result.getSuccessPkIds());
		// Feed type C makes no component list, even though the order is stored.
		assertEquals(0, componentLists(otherFeed).length);
	}

	/** An audited order of the transaction type whose row's component list is audited. */
	private static DynamicObject auditedWithComponents(String billno, boolean auditStock, String billType) {
		// Builds an order through the fixture and gives it a transaction type fed by A, whose
		// isauditstock flag is the argument. It also sets a bill type by number and saves it. A
		// component list in status C is then saved against the order and its first row.
		DynamicObject order = order(billno, "C", "2");
		order.set("transactiontype", saved("mpdm_transactout", "feedtype", "A", "isauditstock", auditStock).getPkValue());
		order.set("billtype", saved("bos_billtype", "number", billType));
		save(order);
		saved("om_componentlist", "billno", billno + "-1", "billstatus", "C", "orderid", order.getPkValue(),
				"orderentryid", order.getDynamicObjectCollection("billentry").get(0).getPkValue());
		return order;
	}

	@Test
	void unauditingAnOrderUnauditsTheComponentListsItAuditedAndDeletesItsCollaborationOrders() {
		// The order uses bill type pm_om_purorderbill_POM_S, and a pur_order pushed from it is
		// saved as its collaboration order.
		DynamicObject order = auditedWithComponents("OM-U1", true, "pm_om_purorderbill_POM_S");
		DynamicObject collaboration = save(push("pm_om_purorderbill", "pur_order", order).get(0));
		DynamicObject process = order("OM-U1B", "C", "2");
		// Model type B makes this order a process order with no component list, and it is
		// unaudited in the same batch.
		process.set("modeltype", "B");
		save(process);

		OperationResult result = operate("unaudit", "pm_om_purorderbill", order, process);

		assertTrue(result.isSuccess(), result::getMessage);
		// The component list that audit had moved to C is returned to A.
		assertEquals("A", componentLists(order)[0].getString("billstatus"));
		assertEquals("A", BusinessDataServiceHelper.loadSingle(order.getPkValue(), "pm_om_purorderbill")
				.getString("billstatus"));
		assertEquals("A", BusinessDataServiceHelper.loadSingle(process.getPkValue(), "pm_om_purorderbill")
				.getString("billstatus"));
		// Unaudit deletes the collaboration order, so loading it by key returns null.
		assertNull(BusinessDataServiceHelper.loadSingle(collaboration.getPkValue(), "pur_order"));
	}

	@Test
	void anOrderWhoseComponentListsMovedOnOrThatOtherBillsCameFromStaysAudited() {
		// Its transaction type does not audit stock, yet its component list is in C, and the test
		// expects it to stay audited.
		DynamicObject listInUse = auditedWithComponents("OM-U2", false, "BT");
		DynamicObject changed = auditedWithComponents("OM-U3", true, "BT");
		// A saved change bill of this order counts as a downstream bill and blocks unaudit, and
		// the message names the change bill's entity.
		save(change(changed, "OM-U3-X", "BT"));
		// Audits stock but has no component list, and it is batched with the two orders that must
		// fail.
		DynamicObject noLists = order("OM-U4", "C", "2");
		noLists.set("transactiontype", saved("mpdm_transactout", "feedtype", "A", "isauditstock", true).getPkValue());
		save(noLists);

		OperationResult result = operate("unaudit", "pm_om_purorderbill", listInUse, changed, noLists);

		// One refused bill is enough to make the batch report failure.
		assertFalse(result.isSuccess());
		assertEquals(List.of("订单OM-U3已生成下游单据（pm_om_wxpurorderbill），不能反审核。"),
				messages(result, OMPurOrderPushedValidator.class));
		// The component list message is searched among all errors rather than under one validator
		// class.
		assertTrue(result.getAllErrorOrValidateInfo().stream()
				.anyMatch(error -> "对应的组件清单存在非暂存状态，反审核失败。".equals(error.getMessage())));
		assertEquals("C", BusinessDataServiceHelper.loadSingle(listInUse.getPkValue(), "pm_om_purorderbill")
				.getString("billstatus"));
		// The change bill blocks unaudit before anything touches the order's component list, which
		// stays in C.
		assertEquals("C", componentLists(changed)[0].getString("billstatus"));
	}

	/** An order of two rows typed and saved in the form, of a transaction type by hand that audits stock or not. */
	private static DynamicObject typed(String billno, boolean auditStock) {
		// Builds an order through the form, with feed type B and the given isauditstock flag, and
		// returns the form's data entity.
		return OmFixture.typedOrder(billno, saved("mpdm_transactout", "feedtype", "B", "isauditstock", auditStock),
				"2", "3").getModel().getDataEntity();
	}

	private static List<String> statuses(DynamicObject[] lists) {
		// Reads each list's status, in the order the load returns them.
		return Stream.of(lists).map(list -> list.getString("billstatus")).collect(Collectors.toList());
	}

	@Test
	void auditingAnOrderAuditsItsComponentListsWhereItsTransactionTypeAuditsStock() {
		DynamicObject audits = typed("OM-A1", true);
		DynamicObject keeps = typed("OM-A2", false);

		OperationResult result = operate("audit", "pm_om_purorderbill", audits, keeps);

		assertTrue(result.isSuccess(), result::getMessage);
		// Both rows get a component list. Audit moves them to C only where the transaction type
		// audits stock, and otherwise they stay in A.
		assertEquals(List.of("C", "C"), statuses(componentLists(audits)));
		assertEquals(List.of("A", "A"), statuses(componentLists(keeps)));
	}
}
