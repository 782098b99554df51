package kd.scmc.pm.business.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.pm.enums.SupplierFunction;

/**
 * 供应商: what a supplier (bd_supplier) may be used for, and its contacts.
 */
public class SupplierHelper {

	private static final String BD_SUPPLIER = "bd_supplier";
	/** 业务职能, as ",1,2," */
	private static final String BIZFUNCTION = "bizfunction";
	/** 采购冻结 */
	private static final String PURCHASEHOLD = "purchasehold";
	/** 联系人分录 */
	private static final String ENTRY_LINKMAN = "entry_linkman";
	/** 联系人失效 */
	private static final String INVALID = "invalid";

	/**
	 * Whether the supplier has the business function.
	 */
	public static boolean validBizFunction(DynamicObject supplier, SupplierFunction function) {
		String functions = supplier.getString(BIZFUNCTION);
		return ("," + functions + ",").contains("," + function.getValue() + ",");
	}

	/**
	 * Whether purchasing from the supplier is frozen.
	 */
	public static boolean isPurchaseHold(DynamicObject supplier) {
		return load(supplier).getBoolean(PURCHASEHOLD);
	}

	/**
	 * The ids of the supplier's contacts that are still valid.
	 */
	public static Set<Long> getAllLinkMans(DynamicObject supplier) {
		Set<Long> ids = new HashSet<>();
		for (DynamicObject linkMan : load(supplier).getDynamicObjectCollection(ENTRY_LINKMAN)) {
			if (!linkMan.getBoolean(INVALID)) {
				ids.add((Long) linkMan.getPkValue());
			}
		}
		return ids;
	}

	/** The supplier as it is stored; the object itself where it is not stored. */
	private static DynamicObject load(DynamicObject supplier) {
		DynamicObject stored = BusinessDataServiceHelper.loadSingleFromCache(supplier.getPkValue(), BD_SUPPLIER);
		return stored == null ? supplier : stored;
	}
}
