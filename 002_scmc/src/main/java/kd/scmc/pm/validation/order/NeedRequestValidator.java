/*
 * Flags order lines whose material is marked as needing a purchase request but that carry neither
 * a source bill id nor a sales bill id. Bills without lines, gift lines and lines without a
 * material are skipped.
 */
package kd.scmc.pm.validation.order;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

/**
 * 校验物料需要请购，但是没有源单的分录，提示错误
 */
public class NeedRequestValidator extends AbstractValidator{
		
	@Override
	public void validate() {
		for (ExtendedDataEntity data : this.dataEntities) {
			DynamicObject bill = data.getDataEntity();
			DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
			if(entrys == null || entrys.size() <= 0)
				continue;
			for(int i = 0; i < entrys.size();i ++) {
				DynamicObject entry = (DynamicObject)entrys.get(i);
				boolean isPresent = entry.getBoolean("ispresent");
				if(isPresent)
					continue; // 赠品，不需要 请购
				DynamicObject material = entry.getDynamicObject("material");
				if(material == null)
					continue;
				boolean isNeedRequest = material.getBoolean("isneedrequest");
				if(isNeedRequest) {
					long srcBillId = entry.getLong("srcbillid");
					long salBillId = entry.getLong("salbillid");		
					// Only both ids being zero fails; a non-zero value in either one is enough,
					// and the message row number is 1-based.
					if(0 == srcBillId && 0 == salBillId) {
						addMessage(data, 
								String.format(ResManager.loadKDString("第%1$s行物料明细中的物料需要请购。","NeedRequestValidator_0",
										"scmc-pm-opplugin",new Object[0]), i + 1), ErrorLevel.Error);
					}
				}
			}
		}
	}
	
	
}
