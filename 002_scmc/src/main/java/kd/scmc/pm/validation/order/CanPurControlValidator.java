/*
 * Checks that each material on the order lines may be bought by the bill's current buyer, buyer
 * group and department. A first pass keeps only bills that have an org, are not one of the two
 * excluded entity types, and whose org has the opermaterctrl purchase parameter set to true. The
 * kept bills go in one batch call to the msbd DataCtrlService, which returns a map from bill id to
 * a map from material master id to an allowed flag. A second pass over all bills adds an error for
 * each line whose material is not marked allowed.
 */
package kd.scmc.pm.validation.order;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.mpscmm.msbd.business.helper.SysParamHelper;

/**
 * 能否采购控制校验器
 */
public class CanPurControlValidator extends AbstractValidator {
	
	private static final String OPERMATERCTRL = "opermaterctrl";
	
	@Override
	public Set<String> preparePropertys() {
		Set<String> preparePropertys = super.preparePropertys();
		preparePropertys.add("billno");
		preparePropertys.add("org");
		preparePropertys.add("billstatus");
		preparePropertys.add("dept");
		preparePropertys.add("operatorgroup");
		preparePropertys.add("operator");
		preparePropertys.add("material");
		return preparePropertys;
	}

	@Override
	public void validate() {
		List<DynamicObject> bills = new ArrayList<>(10);
		for (ExtendedDataEntity extend : this.dataEntities) {
			DynamicObject bill = extend.getDataEntity();
			if (bill != null && bill.get("org") != null) {
				String entityName = bill.getDataEntityType().getName();
				if ("pm_xpurorderbill".equals(entityName) || "pm_xspurorderbill".equals(entityName)) continue; //这两类订单不进行控制
				// The parameter is read from each bill's own org, so bills from different orgs in
				// one batch can be treated differently.
				Boolean operMatControl = (Boolean)SysParamHelper.getSysParam4pm((Long)bill.getDynamicObject("org").getPkValue(), "opermaterctrl");
				if (Boolean.TRUE.equals(operMatControl)) {
					bills.add(bill);
				}
			}
		}
		// When no bill needs control, the service is not called and no messages are added.
		if (bills.size() > 0) {
			Map<Long, Map<Long, Boolean>> map = (Map<Long, Map<Long, Boolean>>)DispatchServiceHelper.invokeBizService("mpscmm", "msbd", "DataCtrlService", "checkBatchData", new Object[] { bills.toArray(new DynamicObject[0]), "billentry.material.masterid" });
			for (ExtendedDataEntity extend : this.dataEntities) {
				DynamicObject bill = extend.getDataEntity();
				if (map != null) {
					// A bill with no entry in the returned map is not checked.
					Map<Long, Boolean> materMap = map.get(bill.getPkValue());
					if (materMap != null) {
						DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
						if (entrys != null) {
							for (int i = 0; i < entrys.size(); i++) {
								DynamicObject entry = (DynamicObject)entrys.get(i);
								DynamicObject material = entry.getDynamicObject("material");
								// A material missing from the inner map, or mapped to null or
								// false, counts as not purchasable; the message row number is
								// 1-based, so index 0 reports row 1.
								if (material != null && !Boolean.TRUE.equals(materMap.get((Long)material.getDynamicObject("masterid").getPkValue()))) {
									String tip = String.format(ResManager.loadKDString("“物料明细”第%1$s行,针对订单当前采购员（组、部门）不可采。", "CanPurControlValidator_0", "scmc-pm-opplugin", new Object[0]), new Object[] { Integer.valueOf(i + 1) });
									addMessage(extend, tip, ErrorLevel.Error);
								} 
							} 
						}
					} 
				}
			} 
		} 
	}

}
