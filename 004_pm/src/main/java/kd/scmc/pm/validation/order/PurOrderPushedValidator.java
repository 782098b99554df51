package kd.scmc.pm.validation.order;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * 采购订单已下推校验: an order that other bills were made from can't be unaudited while they are there.
 */
public class PurOrderPushedValidator extends AbstractValidator {

	@Override
	public void validate() {
		for (ExtendedDataEntity data : dataEntities) {
			Long id = data.getDataEntity().getLong("id");
			Map<String, HashSet<Long>> targets = BFTrackerServiceHelper.findTargetBills(getEntityKey(),
					new Long[] { id });
			List<String> blocking = new ArrayList<>();
			for (String target : targets.keySet()) {
				if (blocks(target)) {
					blocking.add(target);
				}
			}
			if (!blocking.isEmpty()) {
				addErrorMessage(data, String.format(ResManager.loadKDString("订单%1$s已生成下游单据（%2$s），不能反审核。",
						"PurOrderPushedValidator_0", "scmc-pm-opplugin"), data.getDataEntity().getString("billno"),
						String.join("、", blocking)));
			}
		}
	}

	/** Whether bills of the target entity made from the order keep it from being unaudited. */
	protected boolean blocks(String targetEntity) {
		return true;
	}
}
