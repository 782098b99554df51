/*
 * Blocks submitting a change bill whose material rows are all marked cancelled; if at least one
 * row has an entrychangetype other than the CANCEL value, the bill passes.
 */
package kd.scmc.pm.opplugin.om;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scmc.pm.enums.ChangeTypeEnum;

/**
 * 说明: 物料分录如果有一行未取消，则可以提交；全部取消则不允许
 * 
 *
 */
public class WXPurorderSubmitValidator extends AbstractValidator {

	@Override
	public void validate() {

		for (ExtendedDataEntity data : this.dataEntities) {
			DynamicObject bill = data.getDataEntity();
			DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
			// The flag starts true, so a bill with no material rows also gets the message. Three
			// rows with two cancelled clear the flag and add nothing.
			boolean isAllCancel = true;
			for (DynamicObject billEntry : entrys) {
				if (!ChangeTypeEnum.CANCEL.getValue().equals(billEntry.getString("entrychangetype"))) {
					isAllCancel = false;
				}
			}
			if (isAllCancel) {
				this.addMessage(data,
						ResManager.loadKDString("物料明细无法全部取消。", "WXPurorderSubmitValidator_0", "scmc-mm-om"));
			}
		}

	}

}
