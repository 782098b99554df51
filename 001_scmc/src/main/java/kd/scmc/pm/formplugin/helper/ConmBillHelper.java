package kd.scmc.pm.formplugin.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.pm.enums.StatusEnum;

/**
 * 采购合同引用: the purchase-contract lookup of an order row. It lists the rows of the audited purchase contracts
 * (conm_purcontract: billstatus, org, supplier, billno, entry billentry: material, seq) of the order's organisation
 * and supplier and of the row's material, and writes the contract row chosen into the order row: the contract
 * (conbillid, conbillnumber) and its row (conbillentryid, conbillrownum).
 */
public class ConmBillHelper {

	private static final String CONM_PURCONTRACT = "conm_purcontract";
	private static final String BILLENTRY = "billentry";
	private static final String SUCCESS = "success";
	private static final String ERROR = "error";

	/**
	 * Shows the contract lookup (the list form formId) for the row of the order's material entry, whose closing the
	 * plug-in pluginName is to hear of under the action "conmBill".
	 */
	public static void showConmBillF7(String formId, IFormView view, String pluginName, int row) {
		IDataModel model = view.getModel();
		ListShowParameter parameter = new ListShowParameter();
		parameter.setFormId(formId);
		parameter.setBillFormId(CONM_PURCONTRACT);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		List<QFilter> filters = parameter.getListFilterParameter().getQFilters();
		filters.add(new QFilter("billstatus", "=", StatusEnum.AUDIT.getValue()));
		DynamicObject org = (DynamicObject) model.getValue("org");
		if (org != null) {
			filters.add(new QFilter("org", "=", org.getPkValue()));
		}
		DynamicObject supplier = (DynamicObject) model.getValue("supplier");
		if (supplier != null) {
			filters.add(new QFilter("supplier", "=", supplier.getPkValue()));
		}
		DynamicObject material = (DynamicObject) model.getValue("material", row);
		if (material != null) {
			filters.add(new QFilter(BILLENTRY + ".material", "=", material.getPkValue()));
		}
		parameter.setCloseCallBack(new CloseCallBack(pluginName, "conmBill"));
		view.showForm(parameter);
	}

	/**
	 * Writes the contract row chosen in the lookup (returnData) into the current row of the entry: "success"; "error"
	 * where the choice is not one contract row; "" where nothing was chosen.
	 */
	public static String closeConmBillF7(IDataModel model, String entryKey, Object returnData) {
		if (!(returnData instanceof ListSelectedRowCollection) || ((ListSelectedRowCollection) returnData).isEmpty()) {
			return "";
		}
		ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
		if (selectedRows.size() > 1) {
			return ERROR;
		}
		ListSelectedRow selected = selectedRows.get(0);
		DynamicObject contract = BusinessDataServiceHelper.loadSingleFromCache(selected.getPrimaryKeyValue(),
				CONM_PURCONTRACT);
		if (contract == null) {
			return "";
		}
		DynamicObject contractRow = getContractRow(contract.getDynamicObjectCollection(BILLENTRY),
				selected.getEntryPrimaryKeyValue());
		if (contractRow == null) {
			return ERROR;
		}
		int row = model.getEntryCurrentRowIndex(entryKey);
		model.setValue("conbillid", contract.getPkValue(), row);
		model.setValue("conbillnumber", contract.getString("billno"), row);
		model.setValue("conbillentryid", contractRow.getPkValue(), row);
		model.setValue("conbillrownum", String.valueOf(contractRow.getInt("seq")), row);
		return SUCCESS;
	}

	/** The contract row of the id; the contract's only row where no row is named. */
	private static DynamicObject getContractRow(DynamicObjectCollection contractRows, Object entryId) {
		if (entryId == null) {
			return contractRows.size() == 1 ? contractRows.get(0) : null;
		}
		for (DynamicObject contractRow : contractRows) {
			if (contractRow.getPkValue().equals(entryId)) {
				return contractRow;
			}
		}
		return null;
	}
}
