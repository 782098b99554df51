package kd.scmc.pm.common.om.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;

/**
 * 订单选择批号主档: the lot form (pm_om_selectlot) that picks a lot of the current row's material; it gives back the
 * lot's number and id (lotnumber, lotid) to the plug-in's close callback of the same name.
 */
public class OrderSelectLotMain {

	public static final String FORM_SELECTLOT = "pm_om_selectlot";

	private OrderSelectLotMain() {
	}

	/** Shows the lots of the material of the entry's current row; a row without a material is told so. */
	public static void showPageLotMainfileList(IFormPlugin plugin, IFormView view, IDataModel model, String entryKey) {
		int rowIndex = model.getEntryCurrentRowIndex(entryKey);
		DynamicObject material = rowIndex < 0 ? null : (DynamicObject) model.getValue("material", rowIndex);
		if (material == null) {
			view.showTipNotification(ResManager.loadKDString("请录入物料。", "OrderSelectLotMain_0", "scmc-mm-om"));
			return;
		}
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(FORM_SELECTLOT);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCustomParam("materialid", material.getDynamicObject("masterid").getPkValue());
		parameter.setCustomParam("lotnumber", model.getValue("batchno", rowIndex));
		parameter.setCloseCallBack(new CloseCallBack(plugin, FORM_SELECTLOT));
		view.showForm(parameter);
	}
}
