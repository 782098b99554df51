/*
 * Tests the checks and effects of outsourcing purchase orders pushed from manufacturing orders.
 * OutPurOrderValidator allows one supplier per manufacturing order row, refuses a row that already
 * has a requisition, and refuses audit when the manufacturing order is closed. Audit then writes
 * the supplier's warehouse onto the stock allocation rows. Orders are pushed through the order
 * helper with a shared business type saved once in boot. Only the messages of that one validator
 * are compared, via errors.
 */
package kd.scmc.pm.opplugin.order;

import static kd.scmc.pm.HostFixture.operate;
import static kd.scmc.pm.HostFixture.row;
import static kd.scmc.pm.HostFixture.save;
import static kd.scmc.pm.HostFixture.saved;
import static kd.scmc.pm.OmFixture.mftOrder;
import static kd.scmc.pm.OmFixture.push;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.pm.HostFixture;

/**
 * Outsourcing purchase orders of manufacturing orders: one supplier for each manufacturing order row, no purchase
 * of a row that made a requisition or is closed, and the warehouses their stock allots to.
 */
class PurOrder4MftOrderOpTest {

	/**
	 * A business type saved in boot with a fixed id and number WX110, and set on every order the
	 * helper builds.
	 */
	private static DynamicObject outsourcing;

	@BeforeAll
	static void boot() {
		HostFixture.boot();
		outsourcing = saved("bd_biztype", "id", 1002795213917594624L, "number", "WX110");
	}

	/**
	 * Pushes the manufacturing order to a purchase order and sets its number, business type and
	 * supplier. It does not save, so each caller chooses to save or operate.
	 */
	private static DynamicObject order(DynamicObject mft, String billno, DynamicObject supplier) {
		DynamicObject order = push("om_mftorder", "pm_purorderbill", mft).get(0);
		HostFixture.set(order, "billno", billno, "biztype", outsourcing, "supplier", supplier);
		return order;
	}

	/** The messages of the plug-in's own validator. */
	private static List<String> errors(OperationResult result) {
		// Keeps only validate results whose validator key is OutPurOrderValidator and flattens
		// their messages, so other validators cannot affect the comparisons.
		return result.getValidateResult().getValidateErrors().stream()
				.filter(errors -> "OutPurOrderValidator".equals(errors.getValidatorKey()))
				.map(ValidateResult::getAllErrorInfo).flatMap(List::stream).map(error -> error.getMessage())
				.collect(Collectors.toList());
	}

	@Test
	void aManufacturingOrderRowIsBoughtFromOneSupplierOnly() {
		DynamicObject first = saved("bd_supplier", "number", "SUP-M1");
		DynamicObject mft = mftOrder("MO-P1", saved("bd_materialpurchaseinfo", "number", "MP-P1"), "5", first);
		// The first order is saved with the supplier first, which binds the manufacturing order
		// row to that supplier.
		save(order(mft, "PO-P1", first));

		// Another supplier on the same row is refused, while the same supplier again passes with
		// no message.
		OperationResult other = operate("save", "pm_purorderbill", order(mft, "PO-P2", saved("bd_supplier")));
		OperationResult same = operate("save", "pm_purorderbill", order(mft, "PO-P3", first));

		assertEquals(List.of("委外工单MO-P1行号1，只能有一个订货供应商。"), errors(other));
		assertEquals(List.of(), errors(same));
	}

	@Test
	void aRowThatMadeARequisitionIsNotBoughtDirectly() {
		DynamicObject mft = mftOrder("MO-P2", saved("bd_materialpurchaseinfo", "number", "MP-P2"), "5", null);
		DynamicObject requisition = push("om_mftorder", "pm_purapplybill", mft).get(0);
		// A saved requisition pushed from the same manufacturing order makes the row ineligible
		// for a direct purchase order.
		save(requisition);

		OperationResult result = operate("submit", "pm_purorderbill", order(mft, "PO-P4", null));

		assertEquals(List.of("已关联生成采购申请单。"), errors(result));
	}

	@Test
	void anOrderOfAClosedRowIsNotAuditedAndAnAuditedOneAllotsItsStockToTheSuppliersWarehouse() {
		DynamicObject supplier = saved("bd_supplier", "number", "SUP-M3");
		DynamicObject closedMft = mftOrder("MO-P3", saved("bd_materialpurchaseinfo", "number", "MP-P3"), "5", null);
		// Setting bizstatus B on the row closes this manufacturing order.
		closedMft.getDynamicObjectCollection("treeentryentity").get(0).set("bizstatus", "B");
		save(closedMft);
		DynamicObject mft = mftOrder("MO-P4", saved("bd_materialpurchaseinfo", "number", "MP-P4"), "5", supplier);
		DynamicObject mftRow = mft.getDynamicObjectCollection("treeentryentity").get(0);
		DynamicObject supplying = saved("bos_org", "number", "ORG-SUPPLY");
		// The stock allocation of the other manufacturing order's row has one allotting row and
		// one non-allotting row, both supplied by the same organisation.
		DynamicObject stock = HostFixture.object("om_mftstock", "org", HostFixture.currentOrg(), "orderentryid", mftRow);
		row(stock, "stockentry", "isstockallot", true, "supplyorgid", supplying);
		row(stock, "stockentry", "isstockallot", false, "supplyorgid", supplying);
		save(stock);
		DynamicObject warehouse = saved("bd_warehouse", "number", "WH-SUP");
		// An enabled warehouse setting for the current organisation, the supplying organisation
		// and the supplier names the warehouse that audit should write.
		saved("om_warehouseset", "orgfield", HostFixture.currentOrg().getPkValue(), "inorg", supplying.getPkValue(),
				"enable", "1", "supplier", supplier.getPkValue(), "inwarehouse", warehouse);

		OperationResult closed = operate("audit", "pm_purorderbill", save(order(closedMft, "PO-P5", null)));
		DynamicObject fromRequisition = order(mft, "PO-P7", supplier);
		// This order's row is marked as coming from a requisition, and it is audited in one batch
		// with an order that is not.
		fromRequisition.getDynamicObjectCollection("billentry").get(0).set("srcbillentity", "pm_purapplybill");
		OperationResult audited = operate("audit", "pm_purorderbill", save(fromRequisition),
				save(order(mft, "PO-P6", supplier)));

		assertEquals(List.of("对应的委外工单已关闭，不能审核。"), errors(closed));
		assertTrue(audited.isSuccess(), audited::getMessage);
		List<DynamicObject> stockRows = BusinessDataServiceHelper.loadSingle(stock.getPkValue(), "om_mftstock")
				.getDynamicObjectCollection("stockentry");
		// The allotting stock row gets the warehouse from the setting.
		assertEquals(warehouse.getPkValue(), stockRows.get(0).getDynamicObject("warehouseid").getPkValue());
		// The non-allotting row is left without a warehouse.
		assertFalse(stockRows.get(1).get("warehouseid") instanceof DynamicObject);
	}
}
