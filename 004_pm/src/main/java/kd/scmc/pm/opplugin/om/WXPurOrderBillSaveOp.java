/*
 * Operation plugin for saving and submitting outsourcing order change bills. It loads the fields
 * its validators read and registers three validators. Before the transaction, it refuses new
 * change bills whose source order is already changing or is not audited. Inside the transaction,
 * it marks the source orders as changing and, for one bill type, notifies the purchasing service
 * through BOTP-tracked upstream orders. After the transaction, it writes one version log per bill
 * that compares the source order with the change bill.
 */
package kd.scmc.pm.opplugin.om;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.pm.common.om.enums.ChangeStatusEnum;
import kd.scmc.pm.common.om.enums.StatusEnum;
import kd.scmc.pm.common.om.helper.WXPurOrderBillLogHelper;
import kd.scmc.pm.utils.CommonUtils;

public class WXPurOrderBillSaveOp extends AbstractOperationServicePlugIn {
    /**
     * The logger only records failures of the collaborative service call, and those failures never
     * stop the operation.
     */
    private static Log log = LogFactory.getLog(WXPurOrderBillSaveOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e){
        super.onPreparePropertys(e);
        List<String> keys=e.getFieldKeys();
        keys.add("sourceid");
        keys.add("sourceno");
        keys.add("org");
        keys.add("reason");

        keys.add("billentry");
        keys.add("qty");
        keys.add("joinqty");
        keys.add("joinpayablepriceqty");
        keys.add("seq");

        keys.add("purbillentry_pay");
        keys.add("payamount");
        keys.add("joinpayamount");
        keys.add("purbillentry_pay.seq");
        //管控
        keys.add("transactiontype");
        keys.add("billentry.bomid");
        keys.add("billentry.configuredcode");
        //工艺
        keys.add("billentry.techid");
        keys.add("billentry.oprentryid");

        keys.add("billentry.qty");
        keys.add("billentry.material");
        keys.add("billentry.unit");
        keys.add("billentry.baseqty");
        keys.add("billentry.baseunit");
        keys.add("billentry.sourceentryid");
        keys.add("modeltype");
        keys.add("billtype");
    }

    /**
     * All three validators run over the same bills before the transaction, and each adds its own
     * messages.
     */
    public void onAddValidators(AddValidatorsEventArgs e){
        super.onAddValidators(e);
        e.addValidator(new WXPurOrderBillQtyAmountValidator());
        e.addValidator(new WXPurorderSubmitValidator());
        e.addValidator(new WXPurOrderBillOpmValidator());
    }

    /**
     * 判断是否可以修改
     *
     * @param e
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Only save and submit are handled; any other operation key passes through untouched.
        if ("save".equals(e.getOperationKey()) || "submit".equals(e.getOperationKey())) {
            if (CommonUtils.isNull(e.getDataEntities())) return;
            DynamicObject[] bills = e.getDataEntities();
            for (DynamicObject bill : bills) {
                // If a record with this primary key already exists, the change bill was stored
                // before. So the source order checks apply only the first time a change bill is
                // stored.
                if (BusinessDataServiceHelper.loadSingleFromCache(bill.getPkValue(),bill.getDynamicObjectType().getName(),"id") != null) {
                    continue;
                }

                Long srcBillID = bill.getLong("sourceid");
                String srcBillNo = bill.getString("sourceno");
                DynamicObject srcBill = BusinessDataServiceHelper.loadSingleFromCache(srcBillID,"pm_om_purorderbill");
                // A source order already marked as changing blocks a second change bill. The whole
                // operation is cancelled at the first failing bill, and later bills are not
                // checked.
                if (ChangeStatusEnum.CHANGING.getCode().equals(srcBill.get("changestatus"))) {
                    e.cancel = true;
                    e.setCancelMessage(
                            String.format(ResManager.loadKDString("订单%1$s正在变更，不能重复变更。","WXPurOrderBillSaveOp_0","scmc-mm-om",new Object[0]),
                                    srcBillNo));
                    return;
                }
                // Only source orders in audited status may be changed.
                if (!StatusEnum.AUDIT.getCode().equals(srcBill.get("billstatus"))) {
                    e.cancel = true;
                    e.setCancelMessage(
                            String.format(ResManager.loadKDString("订单%1$s未审核，无法变更。","WXPurOrderBillSaveOp_1","scmc-mm-om",new Object[0]),
                                    srcBillNo));
                    return;
                }
            }
        }

    }
    /**
     * 保存后，需回写状态信息；提交后，需回写状态信息
     *
     * @param e
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Every source order referenced by the bills is flagged as changing inside the
        // transaction. This is what makes the check in beforeExecuteOperationTransaction reject a
        // later change bill for the same order.
        if ("save".equals(e.getOperationKey()) || "submit".equals(e.getOperationKey())) {
            if (CommonUtils.isNull(e.getDataEntities())) return;

            DynamicObject[] bills = e.getDataEntities();
            ArrayList<DynamicObject> srcBills = new ArrayList<>();

            // 保存后，需回写状态信息；提交后，需回写状态信息
            for (DynamicObject bill : bills) {
                Long srcBillID = bill.getLong("sourceid");
                // The full order is loaded because it is modified and saved back; orders that are
                // not found are skipped.
                DynamicObject srcBill = BusinessDataServiceHelper.loadSingle(srcBillID,"pm_om_purorderbill");
                if (srcBill != null) {
                    srcBill.set("changestatus",ChangeStatusEnum.CHANGING.getCode());
                    srcBills.add(srcBill);
                }
            }
            if (srcBills.size() != 0) {
                SaveServiceHelper.save(srcBills.toArray(new DynamicObject[0]));
            }
        }
        // This second step, for the same operation keys, notifies the collaborative purchasing
        // side about the orders behind bills of one bill type.
        if ("save".equals(e.getOperationKey()) || "submit".equals(e.getOperationKey())) {
            if (CommonUtils.isNull(e.getDataEntities())) return;
            DynamicObject[] bills = e.getDataEntities();
            List<Long> ids = new ArrayList<>(16);
            for (DynamicObject bill : bills) {
                String billtypeNumber = bill.getString("billtype.number");
                if (billtypeNumber != null &&
                        ("pm_om_wxpurorderbill_OPM_S".equals(billtypeNumber))) {
                    ids.add((Long) bill.getPkValue());
                }
            }
            // BOTP link tracking returns upstream bill ids grouped by entity name, and only the
            // purchase order ids are used.
            Map<String, HashSet<Long>> ordersMap = BFTrackerServiceHelper.findSourceBills("pm_om_wxpurorderbill", ids.toArray(new Long[0]));
            if (ordersMap == null || ordersMap.size() == 0) {
                return;
            }
            Set<Long> orders = (Set<Long>) ordersMap.get("pm_om_purorderbill");
            if (orders == null || orders.size() == 0) {
                return;
            }


            // The service receives the order ids as strings.
            List<String> param = new ArrayList<>(16);
            orders.forEach(t -> {
                param.add(String.valueOf(t));
            });
            try {
                // The service's result map reports failures under the key "fail".
                Map<String, String> result = (Map<String, String>) DispatchServiceHelper.invokeBizService(
                        "scm", "pur", "PurXOrderOmService", "updatePurOrderChangeStatusAfterSave", new Object[]{param});
                // A non-empty "fail" entry, or any exception, is only logged, so the save or
                // submit still completes.
                if (result.get("fail") != null && !result.get("fail").isEmpty()) {
                    log.info(String.format(ResManager.loadKDString("调用协同采购订单变更单提供的更新协同订单变更单保存、提交接口失败：%1$s",
                            "WXPurOrderBillSaveOp_3", "scmc-mm-om", new Object[0]), result.get("fail")));
                }
            } catch (Exception exception) {
                log.info(ResManager.loadKDString("调用协同采购订单变更单提供的更新协同订单变更单保存、提交状态接口失败, 请稍后重试",
                        "WXPurOrderBillSaveOp_4", "scmc-mm-om", new Object[0]) + exception.toString());
            }
        }
    }

    /**
     * After the transaction, one row is written to pm_om_xpurorderbilllog for each bill. The row
     * links the source order number and version to the change bill, the current user, the business
     * time, the reason and a comparison text.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e){
        // 协同变更保留版本记录
        if ("save".equals(e.getOperationKey()) || "submit".equals(e.getOperationKey())) {
            if (CommonUtils.isNull(e.getDataEntities())) return;
            DynamicObject[] bills = e.getDataEntities();
            ArrayList<DynamicObject> xBillLogs = new ArrayList<>(16);
            for (int i = 0; i < bills.length; i++) {
                DynamicObject bill = bills[i];
                // 协同变更保留版本记录
                MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("pm_om_xpurorderbilllog");
                DynamicObject srcBill = BusinessDataServiceHelper.loadSingleFromCache(bill.get("sourceid"),
                        "pm_om_purorderbill");
                // The change bill is reloaded by primary key, so the comparison works from its
                // stored state.
                DynamicObject xBill = BusinessDataServiceHelper.loadSingleFromCache(
                        bill.getPkValue(), "pm_om_wxpurorderbill");
                QFilter qFilter1 = new QFilter("srcbillid", "=", srcBill.getPkValue());
                QFilter qFilter2 = new QFilter("xbillid", "=", bill.getPkValue());
                QFilter qFilter3 = new QFilter("srcbillversion", "=", srcBill.getString("version"));
                // Any earlier log for the same source order, change bill and source version is
                // deleted first. This keeps one log row per combination when a bill is saved again
                // or submitted after saving.
                DeleteServiceHelper.delete("pm_om_xpurorderbilllog", new QFilter[]{qFilter1, qFilter2,
                        qFilter3});
                DynamicObject xBillLog = new DynamicObject(dataEntityType);
                xBillLog.set("srcbillid", srcBill.getPkValue());
                xBillLog.set("srcbillno", srcBill.getString("billno"));
                xBillLog.set("srcbillversion", srcBill.getString("version"));
                xBillLog.set("xbillid", bill.getPkValue());
                xBillLog.set("xbillno", bill.getString("billno"));
                xBillLog.set("creator", BusinessDataServiceHelper.loadSingleFromCache(
                        Long.valueOf(UserServiceHelper.getCurrentUserId()), "bos_user"));
                xBillLog.set("biztime", bill.getDate("biztime"));
                xBillLog.set("xreason", bill.getString("reason"));
                // The comparison returns separate texts for the header, the material entries and
                // the payment entries, which are joined in that order into a single tag.
                Map<String,String> map=WXPurOrderBillLogHelper.compareOrderBillNXOrderBill(srcBill,xBill);
                String xmdlog = map.get("pm_om_purorderbill") + map.get("billentry") +
                        map.get("purbillentry_pay");
                xBillLog.set("xmdjson_tag", xmdlog);
                xBillLogs.add(xBillLog);
            }
            // All log rows are saved in a single call, and only when at least one bill was
            // processed.
            if(xBillLogs.size() !=0){
                SaveServiceHelper.save(xBillLogs.toArray(new DynamicObject[0]));
            }
        }

    }
}
