/*
 * Checks behaviour that the purchase bill forms share. It covers amount and total calculation on
 * receipt notices and refund applications, and material, unit and base quantity on a plan. It also
 * covers lookups that refuse until the bill type and line type are set, and the confirmation that
 * guards a business type change on an order. Units and a material with a second unit are saved
 * once for the class and used by the plan tests.
 */
package kd.scmc.pm.formplugin.tpl;

import static kd.scmc.pm.HostFixture.n;
import static kd.scmc.pm.HostFixture.open;
import static kd.scmc.pm.HostFixture.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.scmc.pm.HostFixture;

/**
 * The bill templates in the form host: the materials, units and quantities of a plan's rows, the amounts of a receipt
 * notice's and a refund application's rows, the lookups that need a bill type and a line type first, and the
 * confirmation before a business type change clears the rows.
 */
class BillTemplateFormTest {

	private static DynamicObject pieces;
	private static DynamicObject boxes;
	private static DynamicObject material;

	@BeforeAll
	static void boot() {
		HostFixture.boot();
		pieces = saved("bd_measureunits", "number", "PCS-T", "precision", 0, "precisionaccount", "1");
		boxes = saved("bd_measureunits", "number", "BOX-T", "precision", 0, "precisionaccount", "1");
		DynamicObject master = saved("bd_material", "number", "M-T", "name", "Screw", "baseunit", pieces);
		// One box converts to 12 pieces, the factor that turns a quantity in boxes into a base
		// quantity.
		saved("bd_multimeasureunit", "materialid", master, "measureunitid", boxes, "numerator", n("12"),
				"denominator", n("1"));
		// The purchase info's unit is boxes, so a row's unit becomes boxes while its base unit is
		// the material's pieces.
		material = saved("bd_materialpurchaseinfo", "masterid", master, "purchaseunit", boxes);
	}

	@Test
	void linesTypedOnAReceiptNoticeOrARefundApplicationGetTheirAmountsAndTheBillItsTotal() {
		for (String formId : new String[] { "pm_receiptnotice", "pm_purrefundapplybill" }) {
			IDataModel model = open(formId).getModel();
			for (String priceAndTax : new String[] { "5", "11.30" }) {
				int row = model.createNewEntryRow("billentry");
				model.setValue("qty", n("2"), row);
				model.setValue("taxrate", n("13"), row);
				model.setValue("priceandtax", n(priceAndTax), row);
			}

			// Row 0 has 2 × 5 = 10 with tax. Row 1 has 2 × 11.30 = 22.60 with tax, and 22.60 /
			// 1.13 = 20 without. The bill total is 10 + 22.60 = 32.6. Trailing zeros are stripped
			// so that scale does not matter, and the form id names the form that failed.
			assertEquals(List.of("10", "20", "32.6"), Stream.of(model.getValue("amountandtax", 0),
					model.getValue("amount", 1), model.getValue("totalallamount"))
					.map(amount -> ((BigDecimal) amount).stripTrailingZeros().toPlainString()).toList(), formId);
		}
	}

	@Test
	void aMaterialBringsItsUnitsAndAQuantityItsBaseQuantity() {
		FormView plan = open("pm_purplanbill");
		IDataModel model = plan.getModel();
		int row = model.createNewEntryRow("billentry");

		model.setValue("material", material.getPkValue(), row);
		model.setValue("qty", n("3"), row);

		assertEquals("Screw", model.getValue("materialname", row));
		assertEquals(boxes.getPkValue(), ((DynamicObject) model.getValue("unit", row)).getPkValue());
		assertEquals(pieces.getPkValue(), ((DynamicObject) model.getValue("baseunit", row)).getPkValue());
		// 3 boxes × 12 / 1 = 36 pieces.
		assertEquals(0, n("36").compareTo((BigDecimal) model.getValue("baseqty", row)));
		// Clearing the material must also clear the unit and reset the quantity to zero.
		model.setValue("material", null, row);
		assertNull(model.getValue("unit", row));
		assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) model.getValue("qty", row)));
	}

	@Test
	void aLookupWaitsForTheBillTypeAndTheMaterialForItsLineType() {
		FormView plan = open("pm_purplanbill");
		IDataModel model = plan.getModel();
		int row = model.createNewEntryRow("billentry");

		// Without a bill type the lookup is cancelled (null) and notifies. With a bill type but no
		// line type on the row, it is still cancelled, with a second notice.
		assertNull(plan.beforeF7Select("material", row));
		model.setValue("billtype", saved("bos_billtype", "number", "BT-T").getPkValue());
		assertNull(plan.beforeF7Select("material", row));

		assertEquals(List.of("请选择单据类型。", "请选择行类型。"), plan.getNotifications());
	}

	@Test
	void aBusinessTypeChangeClearsTheRowsOnlyWhenConfirmed() {
		DynamicObject first = saved("bd_biztype", "number", "BZ-1");
		DynamicObject second = saved("bd_biztype", "number", "BZ-2");
		FormView order = open("pm_purorderbill");
		IDataModel model = order.getModel();
		model.setValue("biztype", first.getPkValue());
		// The first business type is confirmed so that the later change starts from it. The new
		// bill already holds one row, and the next line adds a second.
		order.answerConfirm(MessageBoxResult.Yes);
		model.createNewEntryRow("billentry");

		model.setValue("biztype", second.getPkValue());
		// Declining reverts the business type and keeps both rows.
		order.answerConfirm(MessageBoxResult.No);
		assertEquals(first.getPkValue(), ((DynamicObject) model.getValue("biztype")).getPkValue());
		assertEquals(2, model.getEntryRowCount("billentry"));

		model.setValue("biztype", second.getPkValue());
		assertEquals("切换业务类型将清除当前单据的供应商和物料明细信息，是否切换？", order.getConfirm().message);
		// Accepting switches the type and clears the rows, leaving one row.
		order.answerConfirm(MessageBoxResult.Yes);
		assertEquals(second.getPkValue(), ((DynamicObject) model.getValue("biztype")).getPkValue());
		assertEquals(1, model.getEntryRowCount("billentry"));
	}
}
