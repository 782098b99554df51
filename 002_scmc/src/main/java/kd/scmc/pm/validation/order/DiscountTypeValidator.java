/*
 * Checks order lines whose discount type is unit discount or fixed discount, making sure the
 * discount value does not exceed the line's unit price. The bill's istax flag picks the price to
 * compare: the tax-inclusive price when true, the tax-exclusive price otherwise. Lines with other
 * discount types are not compared, and each offending line adds its own error.
 */
package kd.scmc.pm.validation.order;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.scmc.pm.enums.DiscountTypeEnum;

/**
 * 功能：单位折扣值是否大于单价处理
 */
public class DiscountTypeValidator extends AbstractValidator{
	
	@Override
	public void validate() {
		for (ExtendedDataEntity extend : this.dataEntities) {
			DynamicObject entity = extend.getDataEntity();
			Boolean istax = (Boolean) entity.get("istax");
			DynamicObjectCollection entry = entity.getDynamicObjectCollection("billentry");
			if (entry.size() > 0) {
				// The counter is incremented before use, so the first line is reported as row 1.
				int i = 0;
				for(DynamicObject row : entry) {
					i++;
					BigDecimal disCountRate = row.getBigDecimal("discountrate");
					String disCountType = row.getString("discounttype");
					// Lines without a discount type are skipped before any price is read.
					if(disCountType == null)
						continue;
					if(istax) {
						if(row.getString("discounttype").equals(DiscountTypeEnum.UNITDIS.getValue())
						|| row.getString("discounttype").equals(DiscountTypeEnum.FIXEDDIS.getValue())) {
							BigDecimal priceAndTax = row.getBigDecimal("priceandtax");
							// compareTo compares numeric value and ignores scale: with a
							// tax-inclusive price of 10, a discount of 10.00 passes while 10.01
							// fails.
							if(disCountRate.compareTo(priceAndTax) > 0) {
								String tip = String.format(
									ResManager.loadKDString("物料明细第%1$s行“单位折扣（率）”不能大于含税单价。",
									"DiscountTypeValidator_0", "scmc-pm-opplugin", new Object[0]), i);
								addMessage(extend, tip, ErrorLevel.Error);
							}
						} 
					}else {
						if(row.getString("discounttype").equals(DiscountTypeEnum.UNITDIS.getValue())
						|| row.getString("discounttype").equals(DiscountTypeEnum.FIXEDDIS.getValue())) {
							BigDecimal price = row.getBigDecimal("price");
							// Same rule as the tax-inclusive branch, but against the tax-exclusive
							// price and with its own message key.
							if(disCountRate.compareTo(price) > 0) {
								String tip = String.format(
										ResManager.loadKDString("物料明细第%1$s行“单位折扣（率）”不能大于单价。", 
										"DiscountTypeValidator_1", "scmc-pm-opplugin", new Object[0]), i);
										addMessage(extend, tip, ErrorLevel.Error);
										
							}
						}
					}
				}
			}
		}
	}
}
