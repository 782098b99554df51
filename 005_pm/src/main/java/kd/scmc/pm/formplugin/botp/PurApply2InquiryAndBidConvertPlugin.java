/*
 * After conversion, sets every target bill's person and phone from the purchase business person
 * linked to the logged-in user. The person must be enabled and in status C.
 */
package kd.scmc.pm.formplugin.botp;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PurApply2InquiryAndBidConvertPlugin extends AbstractConvertPlugIn
{

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        Long personId = null;
        String phone = null;
        // 当前登录用户
        long currUserId = RequestContext.get().getCurrUserId();
        QFilter userFilter = new QFilter("user", "=", currUserId);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter statusFilter = new QFilter("status", "=", "C");
        // 当前用户对应的采购业务员
        DynamicObjectCollection personDyns = QueryServiceHelper.query("pur_bizperson",
                "id,user,phone", new QFilter[] { userFilter,enableFilter, statusFilter}, "id");
        if (personDyns != null && !personDyns.isEmpty()) {
            personId = personDyns.get(0).getLong("id");
            phone = personDyns.get(0).getString("phone");
        }
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(this.getTgtMainType().toString());
        for(ExtendedDataEntity entity : entitys){
            DynamicObject bill = entity.getDataEntity();
            // If no person matched, personId and phone stay null and are written as null over any
            // mapped values.
            bill.set("person_id",personId);//设置业务员
            bill.set("phone", phone);//设置手机号

        }
    }

}
