package kd.scmc.pm.opplugin.om;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scmc.pm.common.om.helper.WXPurOrderHelper;

/**
 * 委外订单保存校验: an outsourcing order names its outsourcing transaction type, and where that type feeds by the
 * outsourcing BOM, each row of a stocked line type names its BOM.
 */
public class PurOmOrderSaveValidator extends AbstractValidator {

	@Override
	public void validate() {
		for (ExtendedDataEntity data : dataEntities) {
			DynamicObject bill = data.getDataEntity();
			long transactionType = bill.getLong("transactiontype");
			if (transactionType == 0L) {
				addErrorMessage(data, ResManager.loadKDString("请填写“委外事务类型”。", "PurOmOrderSaveValidator_0",
						"scmc-mm-om"));
				continue;
			}
			boolean bomMust = WXPurOrderHelper.checkBOMMustInput(transactionType);
			for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
				DynamicObject lineType = row.getDynamicObject("linetype");
				if (bomMust && lineType != null && lineType.getBoolean("storage") && row.getLong("bomid") == 0L) {
					addErrorMessage(data, String.format(ResManager.loadKDString("请填写第%s行“BOM”。",
							"PurOmOrderSaveValidator_1", "scmc-mm-om"), row.getInt("seq")));
				}
			}
		}
	}
}
