package kd.scmc.pm;

import static kd.scmc.pm.HostFixture.n;
import static kd.scmc.pm.HostFixture.object;
import static kd.scmc.pm.HostFixture.row;
import static kd.scmc.pm.HostFixture.save;
import static kd.scmc.pm.HostFixture.saved;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

/**
 * Outsourcing orders (pm_om_purorderbill) and what they are pushed to, as the tests of 004_pm make them.
 */
public final class OmFixture {

	private OmFixture() {
	}

	/** A stored outsourcing order of the status, not being changed, version 1, an open row of each quantity. */
	public static DynamicObject order(String billno, String status, String... qtys) {
		DynamicObject order = object("pm_om_purorderbill", "billno", billno, "org", HostFixture.currentOrg(),
				"billstatus", status, "changestatus", "A", "version", "1", "modeltype", "A");
		for (String qty : qtys) {
			row(order, "billentry", "qty", n(qty), "baseqty", n(qty), "rowclosestatus", "A", "rowterminatestatus", "A",
					"material", saved("bd_materialpurchaseinfo", "number", billno + "-M"));
		}
		return save(order);
	}

	/**
	 * An order of the transaction type typed in the form host and saved through it: a row of each quantity of a
	 * material bought in boxes of ten pieces, at 11.3 a box with 13% tax.
	 */
	public static FormView typedOrder(String billno, DynamicObject transactionType, String... qtys) {
		FormView view = HostFixture.open("pm_om_purorderbill");
		IDataModel model = view.getModel();
		model.setValue("billno", billno);
		model.setValue("transactiontype", transactionType.getPkValue());
		DynamicObject material = HostFixture.material(billno + "-M", saved("bd_measureunits", "number", billno + "-PCS"),
				saved("bd_measureunits", "number", billno + "-BOX"), "10");
		for (String qty : qtys) {
			int row = model.createNewEntryRow("billentry");
			model.setValue("material", material.getPkValue(), row);
			model.setValue("qty", n(qty), row);
			model.setValue("priceandtax", n("11.3"), row);
			model.setValue("taxrate", n("13"), row);
		}
		view.invokeOperation("save");
		return view;
	}

	/** The amounts as plain text, without trailing zeros. */
	public static List<String> plain(Object... amounts) {
		return Stream.of(amounts).map(amount -> ((BigDecimal) amount).stripTrailingZeros().toPlainString())
				.collect(Collectors.toList());
	}

	/** The target bills pushed from all rows of the source bill, not saved. */
	public static List<DynamicObject> push(String source, String target, DynamicObject bill) {
		PushArgs args = new PushArgs();
		args.setSourceEntityNumber(source);
		args.setTargetEntityNumber(target);
		args.setSelectedRows(List.of(new ListSelectedRow(bill.getPkValue())));
		return ConvertServiceHelper.push(args).getTargets();
	}

	/** A change bill pushed from the order, of the bill type (its number), not saved. */
	public static DynamicObject change(DynamicObject order, String billno, String billType) {
		DynamicObject change = push("pm_om_purorderbill", "pm_om_wxpurorderbill", order).get(0);
		change.set("billno", billno);
		change.set("billtype", saved("bos_billtype", "number", billType));
		return change;
	}

	/** A stored manufacturing order (om_mftorder) of one open row of the material, quantity and supplier. */
	public static DynamicObject mftOrder(String billno, DynamicObject material, String qty, DynamicObject supplier) {
		DynamicObject order = object("om_mftorder", "billno", billno, "org", HostFixture.currentOrg());
		row(order, "treeentryentity", "material", material, "qty", n(qty), "supplier", supplier, "bizstatus", "A");
		return save(order);
	}
}
