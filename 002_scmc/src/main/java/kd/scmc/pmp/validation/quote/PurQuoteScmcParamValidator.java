/*
 * Rejects each bill whose own isnewmode flag disagrees with the global mode from
 * PurPriceHelper.isNewMode(), adding an error-level message that tells the user which way to
 * switch the supply-chain parameter.
 */
package kd.scmc.pmp.validation.quote;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.scmc.pm.business.helper.PurPriceHelper;

public class PurQuoteScmcParamValidator
		extends AbstractValidator {
	@Override
	public void validate() {
		// 启用采购价格模型参数
		if (PurPriceHelper.isNewMode()) {
			// Global mode on: any bill with isnewmode false gets an error, so the two settings
			// must match.
			for (ExtendedDataEntity data : this.dataEntities) {
				DynamicObject bill = data.getDataEntity();
				boolean isDimensionMode = isDimensionMode(bill);
				if (!isDimensionMode) {
					this.addMessage(data,
							ResManager.loadKDString("请先“禁用”供应链参数“采购价格启用价格模型”。", "PurQuoteScmcParamValidator_0",
									"scmc-pm-opplugin"),
							ErrorLevel.Error);
				}
			}
		} else {
			// Global mode off: the inverse check, so a bill with isnewmode true is blocked.
			for (ExtendedDataEntity data : this.dataEntities) {
				DynamicObject bill = data.getDataEntity();
				boolean isDimensionMode = isDimensionMode(bill);
				if (isDimensionMode) {
					this.addMessage(data,
							ResManager.loadKDString("请先“启用”供应链参数“采购价格启用价格模型”。",
									"PurQuoteScmcParamValidator_1", "scmc-pm-opplugin"),
							ErrorLevel.Error);
				}
			}
		}
	}

	/**
	 * Reads only the bill's stored flag; it is compared with the global mode and never changed.
	 */
	private boolean isDimensionMode(DynamicObject bill) {
		return bill.getBoolean("isnewmode");
	}
}
