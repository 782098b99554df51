// Part of the host platform stand-in (kd.bos): the start. It boots the host, which runs the app starter, then does the
// host's part of a short example: a little base data and a purchase order, worked through the app's delegates and
// saved through the order's save operation.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.scmc.pm.PmInitializer;

public final class Launcher {

	private Launcher() {
	}

	public static void main(String[] args) {
		Host.boot();
		System.out.println("Host booted; app starter run.");

		DynamicObject currency = new DynamicObject(MetadataServiceHelper.getDataEntityType("bd_currency"));
		currency.set("number", "CNY");
		currency.set("amtprecision", 2);
		currency.set("priceprecision", 4);
		SaveServiceHelper.save(new DynamicObject[] { currency });

		DynamicObject supplier = new DynamicObject(MetadataServiceHelper.getDataEntityType("bd_supplier"));
		supplier.set("number", "S-0001");
		supplier.set("bizfunction", ",1,2,3,4,");
		SaveServiceHelper.save(new DynamicObject[] { supplier });

		DynamicObject order = new DynamicObject(MetadataServiceHelper.getDataEntityType("pm_purorderbill"));
		order.set("billno", "PO-0001");
		order.set("supplier", supplier);
		order.set("istax", Boolean.TRUE);
		order.set("currency", currency);
		order.set("settlecurrency", currency);
		order.set("exchangerate", BigDecimal.ONE);
		order.set("ispayrate", Boolean.TRUE);
		addLine(order, "10", "11.30", "13");
		addLine(order, "4", "25.00", "6");
		addPayPlan(order, "30");
		addPayPlan(order, "70");

		Map<String, BigDecimal> totals = PmInitializer.calcOrderAllAmount.apply(order);
		PmInitializer.calcOrderAmountPlan.accept(order);

		System.out.println("Purchase order " + order.getString("billno") + " (prices include tax):");
		for (DynamicObject line : order.getDynamicObjectCollection("billentry")) {
			System.out.println("  qty " + line.get("qty") + " x " + line.get("priceandtax") + " at " + line.get("taxrate")
					+ "%: amount " + line.get("amount") + ", tax " + line.get("taxamount") + ", with tax "
					+ line.get("amountandtax"));
		}
		System.out.println("  totals " + new TreeMap<>(totals));
		for (DynamicObject plan : order.getDynamicObjectCollection("purbillentry_pay")) {
			System.out.println("  payment " + plan.get("payrate") + "%: " + plan.get("payamount"));
		}

		OperationResult saved = OperationServiceHelper.executeOperate("save", "pm_purorderbill",
				new DynamicObject[] { order }, OperateOption.create());
		System.out.println("Saved through its operation: " + saved.isSuccess() + ", id " + saved.getSuccessPkIds()
				+ ", status " + order.getString("billstatus"));
		for (IOperateInfo info : saved.getAllErrorOrValidateInfo()) {
			System.out.println("  " + info.getLevel() + ": " + info.getMessage());
		}
	}

	private static void addLine(DynamicObject order, String qty, String priceAndTax, String taxRate) {
		DynamicObject line = order.getDynamicObjectCollection("billentry").addNew();
		line.set("qty", new BigDecimal(qty));
		line.set("priceandtax", new BigDecimal(priceAndTax));
		line.set("taxrate", new BigDecimal(taxRate));
	}

	private static void addPayPlan(DynamicObject order, String payRate) {
		order.getDynamicObjectCollection("purbillentry_pay").addNew().set("payrate", new BigDecimal(payRate));
	}
}
