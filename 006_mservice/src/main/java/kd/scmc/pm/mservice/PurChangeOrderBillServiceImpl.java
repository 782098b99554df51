/*
 * Reports whether line deletion is enabled by reading the bill parameter of pm_xspurorderbill
 * through BillParameterHelper.
 */
package kd.scmc.pm.mservice;

import kd.scmc.pm.business.helper.BillParameterHelper;
import kd.scmc.pm.mservice.api.PurChangeOrderBillService;

/**
 * 采购变更申请单服务类
 */
public class PurChangeOrderBillServiceImpl implements PurChangeOrderBillService {

	/**
	 * 判断是否开启删除行功能
	 */
	@Override
	public Boolean getIsEnableDeleteLine() {
		return BillParameterHelper.getIsEnableDeleteLine("pm_xspurorderbill");
	}

}
