/*
 * Checks that each price row on a purchase price list keeps its stair (tiered) pricing consistent,
 * and that the stair price sits within the row's limits. The check covers the header switch
 * against the row flag, and whether the stair sub-rows form a gapless chain of quantity ranges
 * starting at zero. preparePropertys names the fields to load, and validate walks bills, then
 * price rows, then stair sub-rows. Every failure is reported through addMessage with a 1-based row
 * number, so one row can collect several messages.
 */
package kd.scmc.pmp.validation.price;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;
import kd.scmc.pm.utils.CommonUtils;

/**
 * @description: 采购价目表 阶梯价格校验器
 */
public class PurPriceListStairValidator extends AbstractValidator {
    @Override
    public Set<String> preparePropertys() {
        // Extends the inherited property set, falling back to a fresh set when CommonUtils.isNull
        // rejects the inherited one, so the caller always gets a set it can add to.
        Set<String> prepareProperties = super.preparePropertys();
        if (CommonUtils.isNull(prepareProperties)) {
            prepareProperties = new HashSet<>(8);
        }

        // These field names are requested so that validate can read them from the loaded bill.
        prepareProperties.add("org");
        prepareProperties.add("isstair");
        prepareProperties.add("priceentryentity");
        prepareProperties.add("isstairprice");

        return prepareProperties;
    }

    /**
     * @description: 价目表阶梯价格校验
     */
    @Override
    public void validate() {
        // With no data entities there is nothing to check, and the method returns without
        // messages.
        if (this.getDataEntities() == null || this.getDataEntities().length == 0) {
            return;
        }
        for (ExtendedDataEntity entity : this
            .getDataEntities()) {
            DynamicObject bill = entity.getDataEntity();
            if (bill==null) {
                continue;
            }
            // A bill without an org is skipped whole, so none of its price rows are checked.
            DynamicObject org = bill.getDynamicObject("org");
            if (org==null) {
                continue;
            }

            // The header switch; when it is off, every row is expected to carry no stair pricing
            // at all.
            Boolean isStair = bill.getBoolean("isstair"); //是否启用阶梯价 控制头
            DynamicObjectCollection priceEntryEntity = bill.getDynamicObjectCollection("priceentryentity");
            if (priceEntryEntity.size() <= 0) {
                continue;
            }
            for (int row = 0; row < priceEntryEntity.size(); row++) {
                DynamicObject entry = priceEntryEntity.get(row);
                Boolean isStairPrice = entry.getBoolean("isstairprice"); //是否有阶梯价 控制行
                BigDecimal minPrice = entry.getBigDecimal("pricefloor"); //最低限价
                BigDecimal maxPrice = entry.getBigDecimal("priceceiling"); //最高限价
                DynamicObjectCollection purStairPriceEntity = entry.getDynamicObjectCollection("purstairprice");

                // A header that is off adds up to two messages per row: one for a row flagged as
                // stair-priced and one for a row holding stair sub-rows. The row-level checks
                // below still run afterwards.
                if (!isStair) { //控制头
                    if (isStairPrice) {
                        // 启用阶梯为“否”，价格明细第%1$s行的阶梯价格应为“否”。
                        addMessage(entity,
                            String.format(
                                ResManager
                                    .loadKDString(
                                        "启用阶梯为“否”，价格明细第%1$s行的阶梯价格应为“否”。",
                                        "PurPriceListStairValidator_0",
                                        "scmc-pm-opplugin")
                                , row + 1
                                , ErrorLevel.Error));
                    }
                    if (purStairPriceEntity.size() > 0) {
                        // 启用阶梯为“否”，价格明细第%1$s行对应的阶梯价格分录应为空。
                        addMessage(entity,
                            String.format(
                                ResManager
                                    .loadKDString(
                                        "启用阶梯为“否”，价格明细第%1$s行对应的阶梯价格分录应为空。",
                                        "PurPriceListStairValidator_1",
                                        "scmc-pm-opplugin")
                                , row + 1
                                , ErrorLevel.Error));
                    }
                }

                // An unflagged row must have no stair sub-rows. The continue then skips all range
                // and price checks for it. With the header off and sub-rows present, the row gets
                // both the line-80 message and this one.
                if (!isStairPrice) { //控制明细行  是否启用阶梯价格 为"否"，则阶梯分录应为空
                    if (purStairPriceEntity.size() > 0) {
                        addStairPriceEntityErrorMessage(entity, row);
                    }
                    continue;
                }

                // 以下校验是否启用阶梯价格为"是"
                if (purStairPriceEntity.size() <= 1) {
                    // 需要至少2行阶梯价格分录
                    addStairPriceEntityErrorMessage(entity, row);
                } else {
                    // Holds the previous sub-row's end; the zero seed is never compared, because
                    // the chain check runs only from the second sub-row. Example: [0,10], [10,50],
                    // [50,100] passes, while [0,10], [12,50] fails at the second sub-row since 12
                    // differs from 10.
                    BigDecimal lastStairQtyEnd = BigDecimal.ZERO; //作为上一个结束数量的值，先给默认为0
                    for (int childRow = 0; childRow < purStairPriceEntity.size(); childRow++) {
                        DynamicObject childEntry = purStairPriceEntity.get(childRow);
                        BigDecimal stairQtyStart = (BigDecimal) childEntry.get("stairqtystart"); //有效区间-从
                        BigDecimal stairQtyEnd = (BigDecimal) childEntry.get("stairqtyend"); //有效区间-至

                        // Each range must end strictly above its start; for example, from 10 to 10
                        // is reported.
                        if (!BigDecimalUtil.largeThan(stairQtyEnd, stairQtyStart)) {
                            // 每行“有效区间-至”应大于“有效区间-从”
                            addStairPriceEntityErrorMessage(entity, row);
                        }
                        // The first tier must start at zero, so that quantities from zero upward
                        // are covered.
                        if (childRow == 0 && BigDecimalUtil.isNotZero(stairQtyStart)) {
                            // 第1行的“有效区间-从”值应为0
                            addStairPriceEntityErrorMessage(entity, row);
                        }
                        // Each later tier must start exactly where the previous one ended, leaving
                        // no gap or overlap between ranges.
                        if (childRow > 0 && BigDecimalUtil.notEquals(stairQtyStart, lastStairQtyEnd)) {
                            // 每行的“有效区间-从”应等于上一行“有效区间-至”
                            addStairPriceEntityErrorMessage(entity, row);
                        }
                        // Updated before the price checks, so the chain stays correct even when
                        // the continue below skips the rest of this sub-row.
                        lastStairQtyEnd = stairQtyEnd;

                        BigDecimal stairPrice = (BigDecimal) childEntry.get("stairprice"); //阶梯价格
                        // A blank stair price is reported, and continue skips only this sub-row's
                        // limit comparisons, because there is no price to compare.
                        if (BigDecimalUtil.isBlank(stairPrice)) {
                            // 价格明细第%1$s行的阶梯价格为“是”时，请填写“阶梯价格”。
                            addMessage(entity,
                                String.format(
                                    ResManager
                                        .loadKDString(
                                            "价格明细第%1$s行的阶梯价格为“是”时，请填写“阶梯价格”。",
                                            "PurPriceListStairValidator_3",
                                            "scmc-pm-opplugin")
                                    , row + 1
                                    , ErrorLevel.Error));
                            continue;
                        }

                        // The ceiling is enforced only when it is filled in; a price equal to the
                        // ceiling passes.
                        if (BigDecimalUtil.isNotBlank(maxPrice)) {
                            if (BigDecimalUtil.largeThan(stairPrice, maxPrice)) {
                                // 价格明细第%1$s行的阶梯价格不能大于最高限价
                                addMessage(entity,
                                    String.format(
                                        ResManager
                                            .loadKDString(
                                                "价格明细第%1$s行的阶梯价格不能大于最高限价。",
                                                "PurPriceListStairValidator_4",
                                                "scmc-pm-opplugin")
                                        , row + 1
                                        , ErrorLevel.Error));
                            }
                        }
                        // The floor is compared without a blank guard; a price equal to the floor
                        // passes.
                        if (BigDecimalUtil.lessThan(stairPrice, minPrice)) {
                            // 价格明细第%1$s行的阶梯价格应大于等于最低限价。
                            addMessage(entity,
                                String.format(
                                    ResManager
                                        .loadKDString(
                                            "价格明细第%1$s行的阶梯价格应大于等于最低限价。",
                                            "PurPriceListStairValidator_5",
                                            "scmc-pm-opplugin")
                                    , row + 1
                                    , ErrorLevel.Error));
                        }
                    }
                }
            }
        }
    }

    //阶梯价格子分录维护有误
    private void addStairPriceEntityErrorMessage(ExtendedDataEntity entity, int row) {
        // A generic message shared by every structural sub-row fault, so repeated faults on one
        // row add the same text again; row + 1 turns the zero-based index into the displayed row
        // number.
        addMessage(entity,
            String.format(
                ResManager
                    .loadKDString(
                        "价格明细第%1$s行对应的阶梯价格子分录维护有误，请检查。",
                        "PurPriceListStairValidator_2",
                        "scmc-pm-opplugin")
                , row + 1
                , ErrorLevel.Error));
    }

}
