/*
 * Save-operation plugin for the focus settle rule: before the save transaction, it copies the
 * selected material's master record into "materialmasterid". onPreparePropertys loads "material"
 * so that it is available in beforeExecuteOperationTransaction.
 */
package kd.scmc.pm.vmi.opplugin.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

public class VMIFocusSettleRuleSaveOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("material");
	}

	/**
	 * 保存前根据物料自动填充物料主档
	 * 
	 * @param e
	 */
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		String key = e.getOperationKey();
		// Acts only on the "save" operation. Bills with no material, or whose material has no
		// masterid, keep their current value.
		if (key != null && "save".equals(key)) {
			DynamicObject[] bills = e.getDataEntities();
			for (DynamicObject bill : bills) {
				DynamicObject material = bill.getDynamicObject("material");
				if (material != null && material.getDynamicObject("masterid") != null) {
					bill.set("materialmasterid", material.getDynamicObject("masterid"));
				}
			}
		}
	}
}
