package kd.scmc.pm.common.om.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 委外订单帮助类: quantities of outsourced operations (an operation plan's operation quantity per head quantity of
 * its product, in the head unit, against the product's base unit), the supplier's internal company, and the rows'
 * BOMs of other types than a transaction type allows.
 */
public class PurOrderHelper {

	private static final String OPERATIONQTY = "oprentryentity.operationqty";
	private static final String HEADQTY = "oprentryentity.headqty";
	private static final String HEADUNIT = "oprentryentity.headunit";

	private PurOrderHelper() {
	}

	/** The figures of the operation row of the process plan (sfc_manftech) that its quantities are worked from. */
	public static Map<String, Object> getManftechMap(DynamicObject tech, DynamicObject oprEntry) {
		Map<String, Object> map = new HashMap<>(16);
		map.put("baseunit", tech.getLong("baseunit.id"));
		map.put("material", tech.getLong("material.id"));
		map.put(OPERATIONQTY, oprEntry.getBigDecimal("operationqty"));
		map.put(HEADQTY, oprEntry.getBigDecimal("headqty"));
		map.put(HEADUNIT, id(oprEntry.get("headunit")));
		map.put("oprentryentity.oprunit.precision", oprEntry.getInt("oprunit.precision"));
		map.put("oprentryentity.oprunit.precisionaccount", oprEntry.getString("oprunit.precisionaccount"));
		return map;
	}

	/** The operation quantity of a quantity of the product in its base unit. */
	public static BigDecimal getOprQty(Map<String, Object> manftech, BigDecimal baseQty) {
		BigDecimal headQty = (BigDecimal) manftech.get(HEADQTY);
		if (baseQty == null || headQty == null || headQty.signum() == 0) {
			return BigDecimal.ZERO;
		}
		BigDecimal qty = BaseDataServiceHelper.getDesmuCount((Long) manftech.get("material"),
				(Long) manftech.get("baseunit"), baseQty, headUnit(manftech));
		Object precision = manftech.get("oprentryentity.oprunit.precision");
		int scale = precision == null ? 10 : (Integer) precision;
		return qty.multiply((BigDecimal) manftech.get(OPERATIONQTY)).divide(headQty, scale,
				rounding((String) manftech.get("oprentryentity.oprunit.precisionaccount")));
	}

	/** The quantity of the product in its base unit that an operation quantity stands for. */
	public static BigDecimal getBaseQty(Map<String, Object> manftech, BigDecimal oprQty) {
		BigDecimal operationQty = (BigDecimal) manftech.get(OPERATIONQTY);
		if (oprQty == null || operationQty == null || operationQty.signum() == 0) {
			return BigDecimal.ZERO;
		}
		BigDecimal headQty = oprQty.multiply((BigDecimal) manftech.get(HEADQTY)).divide(operationQty, 10,
				RoundingMode.HALF_UP);
		return BaseDataServiceHelper.getDesmuCount((Long) manftech.get("material"), headUnit(manftech), headQty,
				(Long) manftech.get("baseunit"));
	}

	/**
	 * The internal company (an organisation of the group) that the supplier stands for, which is also the
	 * organisation the order settles with; empty for an outside supplier.
	 */
	public static Map<String, Object> getInternalCompanyBySup(long supplierId) {
		Map<String, Object> map = new HashMap<>(2);
		DynamicObject supplier = BusinessDataServiceHelper.loadSingleFromCache(supplierId, "bd_supplier");
		DynamicObject company = supplier == null ? null : supplier.getDynamicObject("internal_company");
		if (company != null) {
			map.put("internal_company", company);
			map.put("tosettleorg", company);
		}
		return map;
	}

	/** Clears the BOM of the order rows whose BOM is of none of the types. */
	public static void cleanEntryBomWhenDiff(IDataModel model, Set<Long> bomTypeIds) {
		DynamicObjectCollection rows = model.getEntryEntity("billentry");
		for (int i = 0; i < rows.size(); i++) {
			long bomId = rows.get(i).getLong("bomid");
			DynamicObject bom = bomId == 0L ? null : BusinessDataServiceHelper.loadSingleFromCache(bomId, "pdm_mftbom");
			if (bom == null || bomTypeIds.contains(id(bom.get("type")))) {
				continue;
			}
			model.setValue("bomname", null, i);
			model.setValue("bomid", 0L, i);
			model.setValue("bomversionname", null, i);
			model.setValue("bomversion", 0L, i);
			model.setValue("ecnversionname", null, i);
			model.setValue("ecnversion", 0L, i);
			model.setValue("bomreplacenoname", null, i);
			model.setValue("bomreplaceno", 0L, i);
		}
	}

	private static Long headUnit(Map<String, Object> manftech) {
		Long headUnit = (Long) manftech.get(HEADUNIT);
		return headUnit == null || headUnit == 0L ? (Long) manftech.get("baseunit") : headUnit;
	}

	/** The id of a reference held as a record or as its id. */
	private static Long id(Object value) {
		Object id = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
		return id == null ? 0L : ((Number) id).longValue();
	}

	private static RoundingMode rounding(String precisionAccount) {
		return "2".equals(precisionAccount) ? RoundingMode.DOWN
				: "3".equals(precisionAccount) ? RoundingMode.UP : RoundingMode.HALF_UP;
	}
}
