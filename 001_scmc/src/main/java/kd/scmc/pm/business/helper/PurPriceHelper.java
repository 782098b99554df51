package kd.scmc.pm.business.helper;

import kd.bos.context.RequestContext;

/**
 * 采购价格: the purchase price settings.
 */
public class PurPriceHelper {

	/** 采购价格启用价格模型 */
	private static final String ISNEWMODE = "isnewmode";

	/**
	 * Whether purchase prices use the price model (quotes on price, tax and expense dimensions): the parameter of the
	 * current organisation.
	 */
	public static boolean isNewMode() {
		return Boolean.TRUE.equals(AppParameterHelper.getPmAppParameter(RequestContext.get().getOrgId(), ISNEWMODE));
	}
}
