/*
 * Runs submit-time checks on each price row of a price list bill. The checks cover the required
 * price chosen by the istax flag, floor against ceiling, the tax-inclusive price against those
 * limits, the effective date against the expiry date, and the purchase quantity range. Stair
 * sub-rows are delegated to PurStairPriceHelper, which returns a code where 0 means valid and any
 * other value maps to a detail message. Messages cite each row's seq field rather than its loop
 * index, and each check reports on its own, so one row can get several messages.
 */
package kd.scmc.pmp.validation.price;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scmc.pmp.business.helper.PurStairPriceHelper;

public class PurPriceSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Iterates the inherited dataEntities array directly, with no empty or null guard as in
        // the other validators.
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject bill = data.getDataEntity();
            // Decides which price is required: the tax-inclusive price when true, otherwise the
            // plain unit price.
            boolean istax = bill.getBoolean("istax");
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("priceentryentity");
            if (entries != null && entries.size() > 0) {
                for (DynamicObject entry : entries) {
                    BigDecimal priceandtax = entry.getBigDecimal("priceandtax");// 含税单价
                    BigDecimal price = entry.getBigDecimal("price");// 单价
                    if (istax) {
                        // A zero price is treated as not filled in.
                        if ((BigDecimal.ZERO).compareTo(priceandtax) == 0) {
                            String msg = ResManager.loadKDString("请填写“价格明细单据体”第%s行“含税单价”。",
                                "PurPriceSubmitValidator_8", "scmc-pm-opplugin");
                            // seq is the row's own sequence number and is what the user sees in
                            // the message.
                            this.addMessage(data, String.format(msg, entry.getInt("seq")));
                        }
                    } else {
                        if ((BigDecimal.ZERO).compareTo(price) == 0) {
                            String msg = ResManager.loadKDString("请填写“价格明细单据体”第%s行“单价”。",
                                "PurPriceSubmitValidator_9", "scmc-pm-opplugin");
                            this.addMessage(data, String.format(msg, entry.getInt("seq")));
                        }
                    }

                    BigDecimal pricefloor = entry.getBigDecimal("pricefloor");// 最低限价
                    BigDecimal priceceiling = entry.getBigDecimal("priceceiling");// 最高限价
                    // A ceiling of zero or less counts as unset and disables this check; for
                    // example, floor 12 with ceiling 10 is reported, while floor 12 with ceiling 0
                    // is not.
                    if (priceceiling.compareTo(BigDecimal.ZERO) > 0) {
                        if (pricefloor.compareTo(priceceiling) > 0) {
                            String msg = ResManager.loadKDString("价格明细第%s行最高限价必须大于等于最低限价。",
                                "PurPriceSubmitValidator_0", "scmc-pm-opplugin");
                            this.addMessage(data, String.format(msg, entry.getInt("seq")));
                        }
                    }
                    if (priceceiling.compareTo(BigDecimal.ZERO) > 0) {
                        // The limits are compared against the tax-inclusive price in both istax
                        // modes; a price equal to the ceiling passes.
                        if (priceandtax.compareTo(priceceiling) > 0) {
                            String msg = ResManager.loadKDString("价格明细第%s行含税单价必须小于等于最高限价。",
                                "PurPriceSubmitValidator_6", "scmc-pm-opplugin");
                            this.addMessage(data, String.format(msg, entry.getInt("seq")));
                        }
                    }
                    // The floor applies only when positive, so a zero floor puts no lower bound on
                    // the price.
                    if (pricefloor.compareTo(BigDecimal.ZERO) > 0) {
                        if (priceandtax.compareTo(pricefloor) < 0) {
                            String msg = ResManager.loadKDString("价格明细第%s行含税单价必须大于等于最低限价。",
                                "PurPriceSubmitValidator_7", "scmc-pm-opplugin");
                            this.addMessage(data, String.format(msg, entry.getInt("seq")));
                        }
                    }
                    Date priceeffectdate = entry.getDate("priceeffectdate");// 价格生效日期
                    Date priceexpirydate = entry.getDate("priceexpirydate");// 价格失效日期
                    // Runs only when both dates are set; the same date for both passes, since only
                    // a strictly later effective date fails.
                    if (priceexpirydate != null && priceeffectdate != null) {
                        if (priceeffectdate.after(priceexpirydate)) {
                            String msg = ResManager.loadKDString("价格明细第%s行价格生效日期需小于等于价格失效日期。",
                                "PurPriceSubmitValidator_3", "scmc-pm-opplugin");
                            this.addMessage(data, String.format(msg, entry.getInt("seq")));
                        }
                    }

                    BigDecimal qtyfrom = entry.getBigDecimal("qtyfrom");// 采购数量(从)
                    BigDecimal qtyto = entry.getBigDecimal("qtyto");// 采购数量(至)
                    // A zero upper quantity means no upper bound. Otherwise the row fails when the
                    // upper quantity is below the lower one: from 5 to 3 is reported, while from 5
                    // to 5 passes.
                    if (qtyto.compareTo(BigDecimal.ZERO) != 0) {
                        if (qtyto.subtract(qtyfrom).compareTo(BigDecimal.ZERO) < 0) {
                            String msg = ResManager.loadKDString("价格明细第%s行采购数量（从）应小于采购数量（至）。",
                                "PurPriceSubmitValidator_5", "scmc-pm-opplugin");
                            this.addMessage(data, String.format(msg, entry.getInt("seq")));
                        }
                    }

                    // 阶梯价格
                    if (entry.getBoolean("isstairprice")) {
                        // The stair sub-rows and the row's limits go to the helper together, so it
                        // can check both the ranges and the prices.
                        DynamicObjectCollection entities = (DynamicObjectCollection) entry.get("purstairprice");
                        BigDecimal minPrice = entry.getBigDecimal("pricefloor");// 最低限价
                        BigDecimal maxPrice = entry.getBigDecimal("priceceiling");// 最高限价
                        int checkResult = PurStairPriceHelper.getCheckStairPrice(minPrice, maxPrice, entities);
                        if (checkResult != 0) {
                            String msg = PurStairPriceHelper.getDetailMsg(checkResult);
                            // Prefixes the helper's detail text with the row's seq, so one message
                            // names both the row and the specific fault.
                            String preMsg = new StringBuilder(String.format(
                                ResManager.loadKDString("第%1$s行价格明细的阶梯价格子分录维护有误：", "SalesPriceSubmitValidator_1",
                                    "scmc-sm-opplugin"),
                                entry.getInt("seq"))).append(msg).toString();
                            this.addMessage(data, preMsg);
                        }
                    }
                }
            }
        }
    }
}
