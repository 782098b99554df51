/*
 * Rejects batch change bills in which a change detail row linked to both a source bill and a
 * source entry has an after-change quantity of zero. Each offending row adds one error to the bill
 * it belongs to.
 */
package kd.scmc.pm.validation.apply;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;

/**
 * 变更后数量校验器（变更后数量不能为0）
 */
public class BatXPurApplyBillIsZeroValidator extends AbstractValidator {

    public void validate() {

        for (ExtendedDataEntity extend : this.dataEntities) {
            DynamicObject bill = extend.getDataEntity();
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
            if (entrys != null) {

                for (int i = 0; i < entrys.size(); i++) {
                    DynamicObject entry = entrys.get(i);
                    long xsBillId = entry.getLong("xsbillid");
                    long xsBillEntryId = entry.getLong("xsbillentryid");
                    // Rows with either source id at zero are not linked to a source purchase
                    // application line, so this check leaves them alone.
                    if (xsBillId == 0l || xsBillEntryId == 0l) {
                        continue;
                    }
                    BigDecimal afterQty = entry.getBigDecimal("afterqty");
                    if (BigDecimalUtil.isZero(afterQty)) {
                        // Row numbers in the message are one-based, so the entry at index 0 is
                        // reported as row 1.
                        String errorMsg = String.format(
                                ResManager.loadKDString("变更明细第%s行，变更后数量不能为0，请修改。",
                                        "BatXPurApplyBillIsZeroValidator_0", "scmc-pm-opplugin"),
                                i + 1);
                        this.addMessage(extend, errorMsg, ErrorLevel.Error);
                    }
                }
            }
        }
    }
}
