/*
 * Runs on submit of purchase apply bills. It declares the same fields and registers the same three
 * validators as the save plug-in. When the operation's transaction begins, it gathers the source
 * bill id from every entry of every submitted bill. It then loads those pm_purapplybill records
 * with only changestatus, sets each one to the changing value, and saves them in one call. The
 * unsubmit and unaudit plug-ins later reset this status.
 */
package kd.scmc.pm.opplugin.apply;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.pm.enums.ChangeStatusEnum;
import kd.scmc.pm.validation.apply.BatXPurApplyBillIsZeroValidator;
import kd.scmc.pm.validation.apply.BatXPurApplyBillSrcBillValidator;
import kd.scmc.pm.validation.apply.BatXPurApplyBillUniqueValidator;

/**
 * 类描述：采购申请单提交操作事件插件
 * */
public class BatXPurApplyBillSubmitOp extends AbstractOperationServicePlugIn {
    private static final Log log = LogFactory.getLog(BatXPurApplyBillSubmitOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // This list matches the save plug-in, because the same validators read these fields.
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("afterqty");
        e.getFieldKeys().add("afterbaseqty");
        e.getFieldKeys().add("xsbillid");
        e.getFieldKeys().add("xsbillentryid");
        e.getFieldKeys().add("changestatus");
        e.getFieldKeys().add("qty");
        e.getFieldKeys().add("unit");
        e.getFieldKeys().add("material");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new BatXPurApplyBillUniqueValidator());
        e.addValidator(new BatXPurApplyBillIsZeroValidator());
        e.addValidator(new BatXPurApplyBillSrcBillValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // This is called when the operation's transaction begins, after the validators have run,
        // so only bills that pass validation reach this step.
        DynamicObject[] bills = e.getDataEntities();
        if (bills == null || bills.length == 0) return;
        // The set keeps each source bill once. For example, entries pointing at ids 101, 101 and
        // 205 give {101, 205}, so bill 101 is loaded and updated only once.
        Set<Long> srcIds = new HashSet<>();
        for (DynamicObject bill : bills){
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entrys){
                Long xSBillId = entry.getLong("xsbillid");
                // A zero id means the entry has no source bill, so it is skipped.
                if (xSBillId != 0){
                    srcIds.add(xSBillId);
                }
            }
        }
        // 源单标记为变更中
        QFilter q = new QFilter("id", "in",srcIds);
        // Only changestatus is loaded because it is the only field changed before the save below.
        DynamicObject[] srcBills = BusinessDataServiceHelper.load("pm_purapplybill","changestatus", new QFilter[]{q});
        for (DynamicObject srcBill : srcBills){
            srcBill.set("changestatus", ChangeStatusEnum.CHANGING.getValue());
        }
        // All loaded source bills are written back in a single save call.
        SaveServiceHelper.save(srcBills);
    }

}
