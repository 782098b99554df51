/*
 * Checks that the bill's creation time falls inside the active-to-expiry window of the tax rate
 * chosen on each price row. A missing bound counts as open on that side. Bills without a creation
 * time or price rows are skipped, as are rows without a tax rate.
 */
package kd.scmc.pmp.validation.price;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.scmc.pm.utils.CommonUtils;

public class PurPriceListTaxValidator extends AbstractValidator {

    /**
     * The tax rate field whose value names the rate in the error message.
     */
    private static final String NUMBER = "number";

    public Set<String> preparePropertys() {
        Set<String> prepareProperties = super.preparePropertys();

        if (CommonUtils.isNull(prepareProperties)) {
            prepareProperties = new HashSet<>(8);
        }

        // These field names are requested so the bill fields read in validate are loaded.
        prepareProperties.add("createtime");
        prepareProperties.add("taxrate");
        prepareProperties.add("taxrateid");

        return prepareProperties;
    }

    public void validate() {
        if (getDataEntities() == null || getDataEntities().length == 0) {
            return;
        }

        for (ExtendedDataEntity entity : getDataEntities()) {
            // 单据
            DynamicObject bill = entity.getDataEntity();
            if (bill == null) {
                continue;
            }

            // 创建时间
            Date createTime = bill.getDate("createtime");
            // Without a creation time there is nothing to compare, so the whole bill is skipped.
            if (createTime == null) {
                continue;
            }

            DynamicObjectCollection priceEntryEntity = bill.getDynamicObjectCollection("priceentryentity"); // 价格明细
            if (priceEntryEntity.size() <= 0) {
                continue;
            }

            for (int row = 0; row < priceEntryEntity.size(); row++) {
                // 当前明细数据
                DynamicObject entry = priceEntryEntity.get(row);
                // 税率
                DynamicObject taxRateId = entry.getDynamicObject("taxrateid");
                // A row with no tax rate selected has no window to check.
                if (taxRateId == null) {
                    continue;
                }

                // 生效日期
                Date activeDate = (Date) taxRateId.getDate("activedate");
                // 失效日期
                Date expDate = (Date) taxRateId.getDate("expdate");

                // “创建时间”未在税率“%2$s”的有效日期范围内
                if ((activeDate != null
                    && activeDate.compareTo(createTime) > 0)
                    || (expDate != null
                    && expDate.compareTo(createTime) < 0)) {
                    // The window is inclusive: a creation time equal to either date passes. It
                    // fails only when the time is before the active date or after the expiry date,
                    // for example active on the 10th and created on the 9th.
                    addMessage(entity,
                        String.format(
                            ResManager.loadKDString(
                                "价格明细第%1$s行，“创建时间”未在税率“%2$s”的有效日期范围内。",
                                "PurPriceListTaxValidator_0", "scmc-pm-opplugin"),
                            row + 1, taxRateId.getString(NUMBER)),
                        ErrorLevel.Error);
                }
            }
        }
    }
}
