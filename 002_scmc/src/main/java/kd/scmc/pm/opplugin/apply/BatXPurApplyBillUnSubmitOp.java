/*
 * Runs when a purchase apply bill submission is withdrawn. It reads the source bill id from each
 * entry, loads the matching pm_purapplybill records with changestatus and version, and chooses the
 * restored status from the version. The changed records are then saved together. This reverses the
 * changing mark that the submit plug-in sets.
 */
package kd.scmc.pm.opplugin.apply;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.pm.enums.ChangeStatusEnum;

/**
 * 类描述：采购申请单撤销操作事件插件
 * */
public class BatXPurApplyBillUnSubmitOp extends AbstractOperationServicePlugIn {
    private static final Log log = LogFactory.getLog(BatXPurApplyBillUnSubmitOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The source bills' fields are loaded later by id, so this operation only needs the
        // entry's source id.
        e.getFieldKeys().add("xsbillid");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] bills = e.getDataEntities();
        if (bills == null || bills.length == 0) return;
        // A set, so several entries pointing at the same source bill lead to a single load and
        // update of it.
        Set<Long> srcIds = new HashSet<>();
        for (DynamicObject bill : bills){
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entrys){
                Long xSBillId = entry.getLong("xsbillid");
                // An id of 0 means the entry has no source bill and is left out.
                if (xSBillId != 0){
                    srcIds.add(xSBillId);
                }
            }
        }
        QFilter q = new QFilter("id", "in",srcIds);
        // version is needed as well as changestatus because it selects the status set below.
        DynamicObject[] srcBills = BusinessDataServiceHelper.load("pm_purapplybill","changestatus,version", new QFilter[]{q});
        for (DynamicObject srcBill : srcBills){
            String version = srcBill.getString("version");
            // 版本为空、0或1时还原为未变更，否则为已变更
            try {
                // For example, "0" or "1" leads to UNCHANGE and "2" leads to CHANGED. A blank
                // value never reaches parseInt.
                if (StringUtils.isBlank(version)||Integer.parseInt(version)==0||Integer.parseInt(version)==1) {
                    srcBill.set("changestatus", ChangeStatusEnum.UNCHANGE.getValue());
                }else{
                    srcBill.set("changestatus", ChangeStatusEnum.CHANGED.getValue());
                }
            }catch (Exception ex){
                log.error(ex);
                srcBill.set("changestatus", ChangeStatusEnum.UNCHANGE.getValue());
            }

        }
        // All loaded source bills are saved in one call.
        SaveServiceHelper.save(srcBills);
    }

}
