/*
 * At application start, fills the static function fields of PmInitializer with method references
 * to the purchase-order, parameter, business-category and purchase-request helpers. SDK code that
 * calls these fields then runs the helpers in this module. start must run before any such call, or
 * the fields hold whatever they held before.
 */
package kd.scmc.pm.mservice.init;

import kd.bos.framework.lifecycle.appstart.AppStarter;
import kd.scmc.pm.business.helper.AppParameterHelper;
import kd.scmc.pm.business.helper.BizCategoryHelper;
import kd.scmc.pm.business.helper.PurApplyBillHelper;
import kd.scmc.pm.business.helper.PurOrderBillHelper;
import kd.sdk.scmc.pm.PmInitializer;

/**
 * <pre>
 * project:pm
 * model:mservice
 * describe: pm组件启动服务类
 * </pre>
 **/
public class PmAppStarter implements AppStarter {

	@Override
	public void start() {
		// 初始化服务委托
		// 采购订单
		PmInitializer.completeOrderBillInfo = PurOrderBillHelper::completeBillInfo;
		PmInitializer.calcOrderAllAmount = PurOrderBillHelper::calcAllAmount;
		PmInitializer.calcOrderTotalAmount = PurOrderBillHelper::calcTotalAmount;
		PmInitializer.calcOrderAmountPlan = PurOrderBillHelper::calcAmountPlan;
		// 通用-参数
		PmInitializer.getPmAppParameterMap = AppParameterHelper::getPmAppParameterMap;
		PmInitializer.getPmAppParameter = AppParameterHelper::getPmAppParameter;
		// 通用-业务类型
		PmInitializer.isVmi = BizCategoryHelper::isVMI;
		// 请购单
		PmInitializer.completeApplyBillInfo = PurApplyBillHelper::completeBillInfo;
		PmInitializer.calcApplyAllAmount = PurApplyBillHelper::calcAllAmount;
	}
}
