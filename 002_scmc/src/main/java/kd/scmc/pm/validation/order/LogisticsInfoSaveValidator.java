/*
 * Validates the logistics rows of a bill before it is saved, and a bill with no rows gets one
 * error. Each row must name a logistics company and carry a tracking number. When the company name
 * contains a carrier name loaded from the resource bundle, the row also needs a sender or receiver
 * phone. Messages add up per row, so one row can produce up to two errors.
 */
package kd.scmc.pm.validation.order;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

/**
 *	功能：校验物流信息分录
 */
public class LogisticsInfoSaveValidator extends AbstractValidator{

	@Override
	public void validate() {
		for(ExtendedDataEntity data : this.dataEntities) {
			DynamicObject bill = data.getDataEntity();
			DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
			if(entrys != null && entrys.size() > 0) {
				for(int i = 0;i < entrys.size(); i++) {
					DynamicObject entry = (DynamicObject)entrys.get(i);
					DynamicObject logisticscomp = entry.getDynamicObject("logisticscomp");
					// A missing company adds an error and skips the carrier phone check below, but
					// the tracking number is still checked.
					if(logisticscomp == null) {
						addMessage(data, 
								String.format(
										ResManager.loadKDString("请填写第%s行“物流公司”。",
												"LogisticsInfoSaveValidator_0", "scmc-pm-opplugin", new Object[0]), i + 1), ErrorLevel.Error);
					}
					
				if(logisticscomp != null) {
						String name = logisticscomp.getString("name");
						// The carrier name comes from the resource bundle, so the match follows
						// the current language, and contains matches any company name that
						// includes it.
						if(name.contains(ResManager.loadKDString("顺丰", "LogisticsInfoSaveValidator_3", 
								"scmc-pm-opplugin", new Object[0]))) {
							String receivephone = entry.getString("receivephone");
							String senderphone = entry.getString("senderphone");
							// Either phone is enough; the row fails only when both are null or
							// empty, and a value of only spaces counts as filled.
							if((receivephone == null || "".equals(receivephone)) 
									&& (senderphone == null || "".equals(senderphone))) {
								addMessage(data, 
										String.format(
												ResManager.loadKDString("第%s行物流公司为顺丰，请录入“寄件人电话”或“收件人电话”。",
														"LogisticsInfoSaveValidator_1", "scmc-pm-opplugin", new Object[0]), i + 1), ErrorLevel.Error);
							}
						}
					}
					String logisticsnum = (String)entry.get("logisticsnum");
					if(logisticsnum == null || "".equals(logisticsnum)) {
						addMessage(data, 
								String.format(
										ResManager.loadKDString("请填写第%s行“物流单号”。",
												"LogisticsInfoSaveValidator_4", "scmc-pm-opplugin", new Object[0]), i + 1), ErrorLevel.Error);
					}
				}
			}else {
				// A null or empty row collection gives this single error instead of per-row
				// messages.
				addMessage(data, ResManager.loadKDString("分录未录入物流信息，不允许保存。",
						"LogisticsInfoSaveValidator_5", "scmc-pm-opplugin", new Object[0]), ErrorLevel.Error);
			}
		}
	}
}
