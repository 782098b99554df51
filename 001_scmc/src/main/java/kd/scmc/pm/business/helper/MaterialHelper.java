package kd.scmc.pm.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 物料: what a bill row's material may be and what it brings. A line type (bd_linetype) names the material types
 * its rows take in "materialtype", as ",1,7," (the materialtype of bd_material; blank: any); a consignment (VMI)
 * business type takes only materials enabled for it (enablevmi of bd_material). A row's tax rate defaults to the
 * supplier's (taxrate of bd_supplier), else to the material's (taxrate of bd_material).
 */
public class MaterialHelper {

	private static final String BD_LINETYPE = "bd_linetype";
	/** 物料类型 */
	private static final String MATERIALTYPE = "materialtype";
	/** 可VMI */
	private static final String ENABLEVMI = "enablevmi";
	private static final String TAXRATE = "taxrate";
	/** The material master of a material's purchase information (bd_materialpurchaseinfo). */
	private static final String MASTERID = "masterid";

	/**
	 * The tax rate (bd_taxrate) a row of the material bought from the supplier defaults to; null where neither has
	 * one.
	 */
	public static DynamicObject getDefaultTaxRate(DynamicObject supplier, DynamicObject material) {
		DynamicObject taxRate = supplier == null ? null : supplier.getDynamicObject(TAXRATE);
		if (taxRate == null && material != null) {
			DynamicObject master = material.getDynamicObject(MASTERID);
			taxRate = master == null ? null : master.getDynamicObject(TAXRATE);
		}
		return taxRate;
	}

	/**
	 * The filters of the materials a row of the business type and line type may hold, for the lookup of the
	 * materials' purchase information (isPurchaseInfo) or of the material masters (bd_material).
	 */
	public static List<QFilter> getQFilterByLineType(Long billTypeId, Long bizTypeId, Long lineTypeId, String formId,
			boolean isPurchaseInfo) {
		String prefix = isPurchaseInfo ? MASTERID + "." : "";
		List<QFilter> filters = new ArrayList<>(2);
		DynamicObject lineType = lineTypeId == null ? null
				: BusinessDataServiceHelper.loadSingleFromCache(lineTypeId, BD_LINETYPE);
		if (lineType != null) {
			List<String> materialTypes = Arrays.stream(lineType.getString(MATERIALTYPE).split(","))
					.filter(type -> !type.isBlank()).collect(Collectors.toList());
			if (!materialTypes.isEmpty()) {
				filters.add(new QFilter(prefix + MATERIALTYPE, "in", materialTypes));
			}
		}
		if (bizTypeId != null && BizCategoryHelper.isVMI(bizTypeId)) {
			filters.add(new QFilter(prefix + ENABLEVMI, "=", Boolean.TRUE));
		}
		return filters;
	}
}
