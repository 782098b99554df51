/*
 * Rejects price adjustment for price lists that are not both approved and usable, judged from the
 * stored record rather than the bill in memory. For each bill it loads enable and status by
 * primary key through the cache-backed loader and adds an error unless status is "C" and enable is
 * "1".
 */
package kd.scmc.pmp.validation.price;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 调价校验，只有数据状态为“已审核”且使用状态“可用”的价目表允许进行调价
 */
public class PurPriceAdjustValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity data : this.dataEntities) {
            DynamicObject bill = data.getDataEntity();
            QFilter billIDFilter = new QFilter("id", "=", bill.getPkValue());
            // Only the two fields needed are loaded, keyed by the bill's own entity name, so any
            // unsaved edits on the bill do not affect the result.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(bill.getDataEntityType().getName(),
                    "enable,status",
                    new QFilter[] {billIDFilter});
            // A bill with no stored record is skipped with no message, so it is not blocked here.
            if (dynamicObject == null) continue;
            Object enable = dynamicObject.get("enable");
            Object status = dynamicObject.get("status");

            if (!status.equals("C") || !enable.equals("1"))
                addMessage(data, ResManager.loadKDString("只有数据状态为“已审核”且使用状态“可用”的价目表允许进行调价。",  "PurPriceAdjustValidator_1", "scmc-pm-opplugin", new Object[0]), ErrorLevel.Error);
        }
    }
}
