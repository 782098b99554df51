package kd.scmc.pm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 单据参数: the bill parameters of the purchase bills.
 */
public class BillParameterHelper {

	private static final String PM_PURORDERBILL = "pm_purorderbill";
	/** 变更单取消行时删除行 */
	private static final String ISENABLEDELETELINE = "isenabledeleteline";
	/** 启用小散采购订单变更 */
	private static final String ISENABLEXSPURORDERBILL = "isenablexspurorderbill";

	/**
	 * Whether a change bill of this entity deletes a cancelled row instead of keeping it as cancelled.
	 */
	public static Boolean getIsEnableDeleteLine(String entityName) {
		return getBoolean(entityName, ISENABLEDELETELINE);
	}

	/**
	 * Whether purchase orders are changed through the small-purchase change bill (pm_xspurorderbill).
	 */
	public static Boolean getIsEnableXSPurOrderBill() {
		return getBoolean(PM_PURORDERBILL, ISENABLEXSPURORDERBILL);
	}

	private static Boolean getBoolean(String entityName, String key) {
		DynamicObject parameter = SystemParamServiceHelper.loadBillParameterObjectFromCache(entityName);
		return parameter != null && parameter.getBoolean(key);
	}
}
