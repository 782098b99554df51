/*
 * Blocks a change bill from taking effect while any change detail row still awaits supplier
 * confirmation or has been refused by the supplier, adding at most one error per bill.
 */
package kd.scmc.pm.validation.order;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.scmc.pm.enums.BcConfirmStatusEnum;

/**
 * 功能：变更单生效校验，变更明细行供应商确认状态为待确认或已拒绝时不能生效
 */
public class BatXPurOrderBillValidValidator extends AbstractValidator{
	@Override
	public void validate() {
		for (ExtendedDataEntity extend : this.dataEntities) {
			DynamicObject bill = extend.getDataEntity();
			DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
			// Rows with any other confirmation status, including a null one, pass the check.
			for(int i=0;i<entrys.size();i++) {
				DynamicObject entry = (DynamicObject)entrys.get(i);
				String confirmStatus = entry.getString("CONFIRMSTATUS");
				if(BcConfirmStatusEnum.UNCONFIRMED.getValue().equals(confirmStatus) 
					|| BcConfirmStatusEnum.REFUSED.getValue().equals(confirmStatus)){		
					String errorMsg = ResManager.loadKDString("存在变更明细行供应商确认状态为待确认或已拒绝，不能生效。", "BatXPurOrderBillValidValidator_0", "scmc-pm-opplugin", new Object[0]);
					addMessage(extend, errorMsg, ErrorLevel.Error);
					// Stops scanning this bill after the first matching row, so one message is
					// added per bill however many rows match.
					break;
				}
			}
		}
	}

}
