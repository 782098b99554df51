package kd.scmc.pm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 业务类型分类: which category of business a business type (bd_biztype) belongs to.
 */
public class BizCategoryHelper {

	private static final String BD_BIZTYPE = "bd_biztype";
	/** 业务类型的业务分类 */
	private static final String BIZCATEGORY = "bizcategory";
	/** 寄售(VMI)类 */
	private static final String CATEGORY_VMI = "VMI";
	/** 赊购类 */
	private static final String CATEGORY_CREDIT = "CREDIT";

	/**
	 * Whether the business type is a consignment (VMI) one: its goods stay the supplier's until they are used.
	 */
	public static boolean isVMI(Long bizTypeId) {
		DynamicObject bizType = BusinessDataServiceHelper.loadSingleFromCache(bizTypeId, BD_BIZTYPE);
		return bizType != null && CATEGORY_VMI.equals(bizType.getString(BIZCATEGORY));
	}

	/**
	 * Whether the business type is a credit purchase one: its orders are paid on credit.
	 */
	public static boolean isCredit(Long bizTypeId) {
		DynamicObject bizType = BusinessDataServiceHelper.loadSingleFromCache(bizTypeId, BD_BIZTYPE);
		return bizType != null && CATEGORY_CREDIT.equals(bizType.getString(BIZCATEGORY));
	}
}
