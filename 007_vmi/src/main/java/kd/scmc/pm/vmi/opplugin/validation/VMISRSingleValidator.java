package kd.scmc.pm.vmi.opplugin.validation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scmc.pm.vmi.common.enums.VMISettleResultEnum;

/**
 * 单一反结算校验: a settle record is reversed on its own only when it is the one chosen, has a settle lot number and
 * settled, or failed an earlier reversal.
 */
public class VMISRSingleValidator extends AbstractValidator {

	@Override
	public void validate() {
		ExtendedDataEntity[] entities = getDataEntities();
		for (int i = 0; i < entities.length; i++) {
			DynamicObject record = entities[i].getDataEntity();
			String result = record.getString("settleresult");
			if (i > 0) {
				addErrorMessage(entities[i], ResManager.loadKDString("单一反结算只能选择一张结算记录。",
						"VMISRSingleValidator_0", "scmc-pm-vmi"));
			} else if (StringUtils.isBlank(record.getString("settlelotno"))) {
				addErrorMessage(entities[i], ResManager.loadKDString("结算批号为空，不能反结算。", "VMISRSingleValidator_1",
						"scmc-pm-vmi"));
			} else if (!VMISettleResultEnum.SETTLESCUESS.getValue().equals(result)
					&& !VMISettleResultEnum.REVERSEFAIL.getValue().equals(result)) {
				addErrorMessage(entities[i], ResManager.loadKDString("请选择结算结果为“结算成功”或“反结算失败”的数据反结算。",
						"VMISRSingleValidator_2", "scmc-pm-vmi"));
			}
		}
	}
}
