package kd.scmc.pm.business.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.AppInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.pm.enums.SupplierFunction;

/**
 * 供应商: what a supplier (bd_supplier) may be used for, and what a bill takes from it: its contacts (entry
 * entry_linkman: isdefault, invalid), its addresses (entry entry_address: isdefault, invalid, detailaddress), its
 * settlement currency (settlecurrency), settlement type (settletype), invoice business type (invoicebiztype) and the
 * suppliers it delivers, invoices and receives payment through (deliversupplierid, invoicesupplierid,
 * receivingsupplierid).
 */
public class SupplierHelper {

	private static final String BD_SUPPLIER = "bd_supplier";
	private static final String BD_INVOICEBIZTYPE = "bd_invoicebiztype";
	/** 业务职能, as ",1,2," */
	private static final String BIZFUNCTION = "bizfunction";
	/** 采购冻结 */
	private static final String PURCHASEHOLD = "purchasehold";
	/** 联系人分录 */
	private static final String ENTRY_LINKMAN = "entry_linkman";
	/** 地址分录 */
	private static final String ENTRY_ADDRESS = "entry_address";
	/** 失效 */
	private static final String INVALID = "invalid";
	/** 默认 */
	private static final String ISDEFAULT = "isdefault";
	/** 详细地址 */
	private static final String DETAILADDRESS = "detailaddress";
	/** 结算币别 */
	private static final String SETTLECURRENCY = "settlecurrency";
	/** 结算方式 */
	private static final String SETTLETYPE = "settletype";
	/** 开票业务类型 */
	private static final String INVOICEBIZTYPE = "invoicebiztype";
	/** 开票业务类型的适用业务云 */
	private static final String MULBIZ_CLOUD = "mulbiz.fbasedataid.id";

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

	/**
	 * The id of the supplier's valid contact marked default; null where it has none.
	 */
	public static Long getDefaultLinkManId(DynamicObject supplier) {
		DynamicObject linkMan = getDefaultRow(supplier, ENTRY_LINKMAN);
		return linkMan == null ? null : (Long) linkMan.getPkValue();
	}

	/**
	 * The supplier's valid address marked default, as text; null where it has none.
	 */
	public static String getDefaultAddressString(DynamicObject supplier) {
		DynamicObject address = getDefaultRow(supplier, ENTRY_ADDRESS);
		return address == null ? null : address.getString(DETAILADDRESS);
	}

	/**
	 * The supplier's settlement currency; null where it has none.
	 */
	public static DynamicObject getDefaultSettleCurrency(DynamicObject supplier) {
		return supplier == null ? null : load(supplier).getDynamicObject(SETTLECURRENCY);
	}

	/**
	 * The id of the supplier's settlement type; null where it has none.
	 */
	public static Long getDefaultSettleTypeId(DynamicObject supplier) {
		DynamicObject settleType = supplier == null ? null : load(supplier).getDynamicObject(SETTLETYPE);
		return settleType == null ? null : (Long) settleType.getPkValue();
	}

	/**
	 * The supplier's invoice business type, where the business cloud of the app may use it; null otherwise.
	 */
	public static DynamicObject getInvoiceType(DynamicObject supplier, String appId) {
		DynamicObject invoiceType = supplier == null ? null : load(supplier).getDynamicObject(INVOICEBIZTYPE);
		AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
		if (invoiceType == null || appInfo == null) {
			return null;
		}
		QFilter filter = new QFilter("id", "=", invoiceType.getPkValue())
				.and(new QFilter(MULBIZ_CLOUD, "=", appInfo.getCloudId()));
		return QueryServiceHelper.query(BD_INVOICEBIZTYPE, "id", new QFilter[] { filter }).isEmpty() ? null
				: invoiceType;
	}

	/**
	 * The id of the supplier that the supplier names in the field (deliversupplierid, invoicesupplierid or
	 * receivingsupplierid); the supplier itself where it names none; null without a supplier.
	 */
	public static Long getOtherSupplierId(DynamicObject supplier, String supplierField) {
		if (supplier == null) {
			return null;
		}
		DynamicObject other = load(supplier).getDynamicObject(supplierField);
		return (Long) (other == null ? supplier.getPkValue() : other.getPkValue());
	}

	/** The suppliers with the purchase function. */
	public static QFilter getPurchaseFilter() {
		return getBizFunctionFilter(SupplierFunction.PURCHASE);
	}

	/** The suppliers with the delivery function. */
	public static QFilter getDeliverFilter() {
		return getBizFunctionFilter(SupplierFunction.DELIVER);
	}

	/** The suppliers with the invoicing (settlement) function. */
	public static QFilter getInvoiceFilter() {
		return getBizFunctionFilter(SupplierFunction.INVOICE);
	}

	/** The suppliers with the payment receiving function. */
	public static QFilter getReceiveFilter() {
		return getBizFunctionFilter(SupplierFunction.RECEIVE);
	}

	/**
	 * The suppliers a supplier field may take: for the field "supplier", those with the purchase function whose
	 * purchasing is not frozen; null for another field.
	 */
	public static QFilter getBizfunctionAndHoldFilter(String supplierField) {
		if (!"supplier".equals(supplierField)) {
			return null;
		}
		return getPurchaseFilter().and(new QFilter(PURCHASEHOLD, "=", Boolean.FALSE));
	}

	private static QFilter getBizFunctionFilter(SupplierFunction function) {
		return new QFilter(BIZFUNCTION, "like", "%," + function.getValue() + ",%");
	}

	/** The valid row of the supplier's entry that is marked default; null where there is none. */
	private static DynamicObject getDefaultRow(DynamicObject supplier, String entry) {
		if (supplier == null) {
			return null;
		}
		for (DynamicObject row : load(supplier).getDynamicObjectCollection(entry)) {
			if (row.getBoolean(ISDEFAULT) && !row.getBoolean(INVALID)) {
				return row;
			}
		}
		return null;
	}

	/** The supplier as it is stored; the object itself where it is not stored. */
	private static DynamicObject load(DynamicObject supplier) {
		DynamicObject stored = BusinessDataServiceHelper.loadSingleFromCache(supplier.getPkValue(), BD_SUPPLIER);
		return stored == null ? supplier : stored;
	}
}
