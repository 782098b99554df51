/*
 * Checks every row of each price adjustment bill on submit and records one message per broken
 * rule, quoting the row's seq value. The bill's istax flag picks the required price:
 * adjpriceandtax for tax-inclusive bills, adjprice otherwise, with zero treated as not filled. The
 * floor and ceiling checks treat a limit of zero or less as unset. All checks on a row run
 * independently, so a single row can produce several messages.
 */
package kd.scmc.pmp.validation.adjust;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 调整单提交校验器
 * 调整明细单据体中含税单价、单价必填
 * 调整最高限价大于0时，最高限价大于等于最低限价
 * 调整后含税单价大于等于调整最低限价且小于等于调整最高限价
 * 调整生效日期需小于等于调整失效日期
 */
public class PurPriceAdjustSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {

        for (ExtendedDataEntity data : this.dataEntities) {
            DynamicObject bill = data.getDataEntity();
            boolean istax = bill.getBoolean("istax");
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("priceentryentity");
            // Bills without detail rows are skipped silently rather than reported.
            if (entries == null || entries.size() <= 0)
                continue;
            for (DynamicObject entry : entries) {
                BigDecimal priceandtax = entry.getBigDecimal("adjpriceandtax");
                BigDecimal price = entry.getBigDecimal("adjprice");
                if (istax) {
                    // A value of 0 fails the same as a missing one, so a row showing 0.00 is
                    // reported as not filled.
                    if (priceandtax == null || BigDecimal.ZERO.compareTo(priceandtax) == 0) {
                        addMessage(data,
                                String.format(ResManager.loadKDString("请填写“调整明细单据体”第%s行“含税单价”。", "PurPriceAdjustSubmitValidator_3",
                                        "scmc-pm-opplugin", new Object[0]), entry.getInt("seq")));
                    }
                } else {
                    if (price == null || BigDecimal.ZERO.compareTo(price) == 0) {
                        addMessage(data,
                                String.format(ResManager.loadKDString("请填写“调整明细单据体”第%s行“单价”。",
                                        "PurPriceAdjustSubmitValidator_2", "scmc-pm-opplugin", new Object[0]),
                                        entry.getInt("seq")));
                    }
                }

                // Limits are the adjusted values on the row, not the price list's current ones.
                BigDecimal priceFloor = entry.getBigDecimal("adjpricefloor");
                BigDecimal priceCeiling = entry.getBigDecimal("adjpriceceiling");

                // A ceiling of zero or less means no ceiling, so floor 5 with ceiling 0 passes,
                // while floor 5 with ceiling 3 is reported.
                if (priceCeiling.compareTo(BigDecimal.ZERO) > 0 && priceFloor.compareTo(priceCeiling) > 0) {
                    addMessage(data, String.format(ResManager.loadKDString("调整明细第%s行最高限价必须大于等于最低限价。",
                            "PurPriceAdjustSubmitValidator_0", "scmc-pm-opplugin", new Object[0]), entry.getInt("seq")));
                }
                // The range checks run only for a positive tax-inclusive price and run even when
                // istax is false; the tax-exclusive adjprice is never compared with the limits.
                // With floor 10, ceiling 20 and priceandtax 9.5, only the floor message is added.
                if (null != priceandtax && BigDecimal.ZERO.compareTo(priceandtax) < 0) {
                    if (priceFloor.compareTo(BigDecimal.ZERO) > 0 && priceandtax.compareTo(priceFloor) < 0) {
                        addMessage(data,
                                String.format(ResManager.loadKDString("调整明细第%s行含税单价必须大于等于最低限价。",
                                        "PurPriceAdjustSubmitValidator_4", "scmc-pm-opplugin", new Object[0]),
                                        entry.getInt("seq")));
                    }
                    if (priceCeiling.compareTo(BigDecimal.ZERO) > 0 && priceandtax.compareTo(priceCeiling) > 0) {
                        addMessage(data,
                                String.format(ResManager.loadKDString("调整明细第%s行含税单价必须小于等于最高限价。",
                                        "PurPriceAdjustSubmitValidator_5", "scmc-pm-opplugin", new Object[0]),
                                        entry.getInt("seq")));
                    }
                }
                Date priceEffDate = entry.getDate("adjpriceeffectdate");
                Date priceExpDate = entry.getDate("adjpriceexpirydate");
                // Date.after is strict, so equal effective and expiry dates pass, and a row with
                // either date empty is not checked.
                if (priceExpDate != null && priceEffDate != null && priceEffDate.after(priceExpDate)) {
                    addMessage(data,
                            String.format(ResManager.loadKDString("调整明细第%s行价格生效日期需小于等于价格失效日期。",
                                    "PurPriceAdjustSubmitValidator_1", "scmc-pm-opplugin", new Object[0]),
                                    entry.getInt("seq")));
                }
            }
        }
    }
}
