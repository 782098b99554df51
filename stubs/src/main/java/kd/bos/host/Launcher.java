// Part of the host platform stand-in (kd.bos): the start. It boots the host, which runs the app starter, then does the
// host's part of a short example: a little base data, then a purchase order opened in the form host with its
// registered plug-ins, two lines entered through the model (the plug-ins work out the amounts), and the order saved
// through its save operation.
package kd.bos.host;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class Launcher {

	private Launcher() {
	}

	public static void main(String[] args) {
		Host.boot();
		System.out.println("Host booted; app starter run.");

		DynamicObject org = save("bos_org", "id", 100L, "number", "ORG-100", "name", "Purchasing");
		DynamicObject currency = save("bd_currency", "number", "CNY", "name", "Yuan", "amtprecision", 2,
				"priceprecision", 4);
		save("bd_supplier", "number", "S-0001", "name", "Supplier", "bizfunction", ",1,2,3,4,", "settlementcyid",
				currency);

		FormView view = FormView.open("pm_purorderbill");
		IDataModel model = view.getModel();
		model.setValue("billno", "PO-0001");
		model.setValue("settlecurrency", currency);
		model.setValue("currency", currency);
		model.setValue("exchangerate", BigDecimal.ONE);
		model.setValue("supplier", BusinessDataServiceHelper.loadSingle("bd_supplier", "id",
				new kd.bos.orm.query.QFilter[] { new kd.bos.orm.query.QFilter("number", "=", "S-0001") }));
		addLine(model, "10", "11.30", "13");
		addLine(model, "4", "25.00", "6");

		OperationResult saved = view.invokeOperation("save");
		DynamicObject order = BusinessDataServiceHelper.loadSingle(model.getDataEntity().getPkValue(),
				"pm_purorderbill");
		System.out.println("Purchase order " + order.getString("billno") + " of " + org.getString("name")
				+ " saved through its operation: " + saved.isSuccess() + ", status " + order.getString("billstatus"));
		for (IOperateInfo info : saved.getAllErrorOrValidateInfo()) {
			System.out.println("  " + info.getLevel() + ": " + info.getMessage());
		}
		for (DynamicObject line : order.getDynamicObjectCollection("billentry")) {
			System.out.println("  qty " + line.get("qty") + " x " + line.get("priceandtax") + " at " + line.get("taxrate")
					+ "%: amount " + line.get("amount") + ", tax " + line.get("taxamount") + ", with tax "
					+ line.get("amountandtax"));
		}
		System.out.println("  totals: amount " + order.get("totalamount") + ", tax " + order.get("totaltaxamount")
				+ ", with tax " + order.get("totalallamount"));
	}

	private static void addLine(IDataModel model, String qty, String priceAndTax, String taxRate) {
		int row = model.createNewEntryRow("billentry");
		model.setValue("qty", new BigDecimal(qty), row);
		model.setValue("taxrate", new BigDecimal(taxRate), row);
		model.setValue("priceandtax", new BigDecimal(priceAndTax), row);
	}

	private static DynamicObject save(String entity, Object... values) {
		DynamicObject object = new DynamicObject(MetadataServiceHelper.getDataEntityType(entity));
		for (int i = 0; i < values.length; i += 2) {
			object.set((String) values[i], values[i + 1]);
		}
		SaveServiceHelper.save(new DynamicObject[] { object });
		return object;
	}
}
