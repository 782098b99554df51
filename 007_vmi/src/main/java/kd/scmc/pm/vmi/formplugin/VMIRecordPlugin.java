/*
 * Guards and runs retry and forced reverse for a VMI settlement record, where both actions are
 * driven by the settlement lot number on the form. Toolbar clicks outside the excluded keys are
 * blocked unless the record's result is settle-success. beforeDoOperation validates retry or
 * reverse through checkRetry or checkReverse and cancels the operation when a rule fails. When
 * several records share the lot, a confirm box is shown whose callback id equals the operation
 * key, so confirmCallBack resumes the chosen action. afterDoOperation runs the action after a
 * successful operation, either directly for a single record or through the same confirm path, and
 * settleReverse and retrySettle show the service result and refresh the form.
 */
package kd.scmc.pm.vmi.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.scmc.pm.utils.CommonUtils;
import kd.scmc.pm.vmi.business.service.settle.VMISettleRetryService;
import kd.scmc.pm.vmi.business.service.settle.VMISettleReverseService;
import kd.scmc.pm.vmi.common.enums.VMISettleOpEnum;
import kd.scmc.pm.vmi.common.enums.VMISettleResultEnum;

/**
 * @desc 结算记录插件
 */
public class VMIRecordPlugin extends AbstractBillPlugIn {

    // 强制反结算按钮标识
    private static final String OPKEY_SETTLEREVERSE = "settlereverse";
    // 重试结算按钮标识
    private static final String OPKEY_RETRYSETTLE = "retrysettle";
    // 缓存结算批号
    private static final String CACHE_RECORDLOTNO = "settlelotno";

    /**
     * Source entity of the downstream lookup in checkReverse; its push targets are checked for the
     * two payable entities below.
     */
    private static final String ENTITY_PURINBILL = "im_purinbill";
    /**暂估应付单*/
    private static final String ENTITY_BUSBILL = "ap_busbill";
    /**财务应付单*/
    private static final String ENTITY_FINAPBILL = "ap_finapbill";

    // 不需要校验的按钮标识
    private static String[] excludeItemKeys = new String[] {"baritemap", "settlereverse", "bar_close",
            "singlesettlereverse", "retrysettle"};

    private static final int MAX_SELECTEDCOUNT = 5000;

    /**
     * 页面点击按钮前事件
     *
     * @param evt
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);

        String itemKey = evt.getItemKey();
        // Keys in excludeItemKeys skip the settle-success check, so reverse, retry and close stay
        // clickable on a failed record.
        if (Arrays.asList(excludeItemKeys).contains(itemKey)) {
            return;
        }

        // 结算成功才可以进行其他操作
        Object settleResult = this.getModel().getValue("settleresult");
        // A null result becomes an empty string, which never equals the success value, so a record
        // with no result also blocks the click.
        String settleResultStr = (settleResult == null ? "" : settleResult.toString());
        if (!VMISettleResultEnum.SETTLESCUESS.getValue().equals(settleResultStr)) {
            this.getView()
                    .showTipNotification(
                            ResManager.loadKDString("当前结算记录中包含结算结果为失败的数据，请结算成功后再进行操作。",
                                    "VMIRecordPlugin_8", "scmc-pm-vmi", new Object[0]));
            // Cancelling here stops the click before any operation starts.
            evt.setCancel(true);
        }
    }

    /**
     * 页面操作前校验
     *
     * @param e
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        AbstractOperate o = (AbstractOperate) e.getSource();
        String operateKey = o.getOperateKey();

        // CACHE_RECORDLOTNO holds the same key as the settlelotno field, so this reads the form's
        // lot number from the model, not from the page cache.
        Object settleLotNo = this.getModel().getValue(CACHE_RECORDLOTNO);

        // Only retry and forced reverse are validated here; every other operation passes through
        // untouched.
        if (!OPKEY_RETRYSETTLE.equals(operateKey) && !OPKEY_SETTLEREVERSE.equals(operateKey)) {
            return;
        }

        // 操作名称
        String opName = OPKEY_SETTLEREVERSE.equals(operateKey) ? VMISettleOpEnum.REVERSE.getName()
                : VMISettleOpEnum.RETRY.getName();
        // 没有结算批号，取消操作
        if (StringUtils.isBlank(settleLotNo)) {
            this.getView().showTipNotification(String.format(
                    ResManager.loadKDString("无法“%1$s”，结算批号为空。", "VMIRecordPlugin_14",
                            "scmc-pm-vmi", new Object[0]),
                    opName));
            // Both checks and both services work by lot number, so a blank one cancels before any
            // query runs.
            e.setCancel(true);
            return;
        }

        // isCancel is true when a rule failed or a confirm box was shown; either way the operation
        // stops, and in the confirm case confirmCallBack carries the action on.
        boolean isCancel = false;
        // 重试结算
        if (OPKEY_RETRYSETTLE.equals(operateKey)) {
            isCancel = this.checkRetry();
        }
        // 强制反结算
        else if (OPKEY_SETTLEREVERSE.equals(operateKey)) {
            isCancel = this.checkReverse();
        }

        if (isCancel) {
            e.setCancel(true);
            return;
        }
    }

    /**
     * <h1>强制反结算校验： <br>
     *
     * <p>
     * 结算成功或反结算失败的数据才可以反结算，表单中的字段为概念，实际数据取自结算记录<br>
     * 已下推暂估应付单/财务应付单的单据 不能反结算
     * </p>
     * </h1>
     *
     * @return
     */
    private boolean checkReverse() {

        // Returns true to cancel. Accepts only settle-success or reverse-fail on the form, then
        // rejects the lot if any of its records failed settlement or if the purchase-in bills of
        // its entries were pushed on to estimated or financial payables; with more than one record
        // it asks for confirmation and still returns true.
        IDataModel model = this.getModel();
        String currentResult = (String) model.getValue("settleresult");
        if (!(VMISettleResultEnum.SETTLESCUESS.getValue().equals(currentResult)
                || VMISettleResultEnum.REVERSEFAIL.getValue().equals(currentResult))) {
            this.getView()
                    .showTipNotification(ResManager
                            .loadKDString("请选择结算结果为“结算成功”或“反结算失败”的数据反结算。",
                                    "VMIRecordPlugin_15", "scmc-pm-vmi", new Object[0]));
            return true;
        }
        String settleLotNo = (String) this.getModel().getValue("settlelotno");
        // 查询结算批号下是否有结算失败的
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "pm_vmisettlerecord", "id,settleresult,settlelotno,"
                        + "billentry.purinbillid as purinbillid",
                new QFilter[] {new QFilter("settlelotno", "=", settleLotNo)}, null);
        // The query yields one row per bill entry, so a record with three entries appears three
        // times; the sets drop those repeats, e.g. records 101 and 102 holding five entries in all
        // give recordIds a size of 2.
        Set<Long> purInBillIds = new HashSet<Long>(10);
        Set<Long> recordIds = new HashSet<Long>(10);
        for (Row row : dataSet) {
            String settleResult = row.getString("settleresult");
            if (VMISettleResultEnum.SETTLEFAIL.getValue().equals(settleResult)) {
                this.getView().showTipNotification(String.format(
                        ResManager.loadKDString(
                                "所选结算批号“%1$s”反结算失败，其下结算记录中存在结算失败的数据。",
                                "VMIRecordPlugin_16", "scmc-pm-vmi", new Object[0]),
                        settleLotNo));
                // The data set is closed on this early return as well as after the loop.
                dataSet.close();
                return true;
            }
            recordIds.add(row.getLong("id"));
            // 采购入库单
            purInBillIds.add(row.getLong("purinbillid"));
        }
        dataSet.close();

        // findTargetBills returns downstream bill ids keyed by target entity name; a missing key
        // means no bill of that type, hence the null checks below.
        Map<String, HashSet<Long>> targetBills =
                BFTrackerServiceHelper.findTargetBills(ENTITY_PURINBILL,
                        (Long[]) purInBillIds.toArray(new Long[0]));
        // 暂估应付单
        HashSet<Long> busbillIds = targetBills.get(ENTITY_BUSBILL);
        // 财务应付单
        HashSet<Long> finapBillIds = targetBills.get(ENTITY_FINAPBILL);

        // An estimated payable is checked before a financial payable, and either one alone blocks
        // the reverse.
        if (busbillIds != null && busbillIds.size() > 0) {
            this.getView().showTipNotification(String.format(
                    ResManager.loadKDString(
                            "所选结算批号“%1$s”反结算失败，其下结算记录中采购入库虚单已经下推暂估应付单。",
                            "VMIRecordPlugin_17", "scmc-pm-vmi", new Object[0]),
                    settleLotNo));
            return true;
        }
        if (finapBillIds != null && finapBillIds.size() > 0) {
            this.getView().showTipNotification(String.format(
                    ResManager.loadKDString(
                            "所选结算批号“%1$s”反结算失败，其下结算记录中采购入库虚单已经下推财务应付单。",
                            "VMIRecordPlugin_18", "scmc-pm-vmi", new Object[0]),
                    settleLotNo));
            return true;
        }

        // 结算批号关联多个结算记录
        if (recordIds.size() > 1) {
            // The listener's id is the operation key, which confirmCallBack matches in order to
            // run settleReverse once the user answers.
            ConfirmCallBackListener listener =
                    new ConfirmCallBackListener(OPKEY_SETTLEREVERSE, this);
            this.getView().showConfirm(
                    ResManager.loadKDString("当前结算批号关联多张结算记录将一起反结算，是否确认操作？",
                            "VMIRecordPlugin_19", "scmc-pm-vmi", new Object[0]),
                    MessageBoxOptions.OKCancel, listener);
            // Returning true cancels the current operation; for a multi-record lot the reverse
            // then runs only from the confirm callback.
            return true;
        }
        return false;
    }

    /**
     * <h1>重试结算校验： <br>
     *
     * <p>
     * 条件：结算失败的数据才可以重新结算，包含反结算失败的结算记录 表单中的字段为概念，实际数据取自结算记录
     * </p>
     * </h1>
     *
     * @return
     */
    private boolean checkRetry() {

        // Returns true to cancel. Retry needs a form result of settle-fail or reverse-fail and a
        // purchase-in bill id on every entry of the form; a lot with more than one record triggers
        // a confirm and also cancels.
        IDataModel model = this.getModel();
        String result = (String) model.getValue("settleresult");

        String settleLotNo = (String) this.getModel().getValue("settlelotno");
        DynamicObjectCollection billEntry =
                model.getDataEntity(true).getDynamicObjectCollection("billentry");
        // Starts true and is cleared by any entry whose purinbillid is null or 0, so a single such
        // entry blocks the retry.
        boolean hasTargetBill = true;
        if (CommonUtils.isNull(billEntry)) {
            // An empty entry collection cancels without any message.
            return true;
        }
        // 存在未关联采购入库虚单的分录
        for (DynamicObject row : billEntry) {
            Long purInBillId = row.getLong("purinbillid");
            if (purInBillId == null || purInBillId.equals(0L)) {
                hasTargetBill = false;
            }
        }
        // 非结算失败或虚单为空的数据，不执行重试结算
        if ((!VMISettleResultEnum.SETTLEFAIL.getValue().equals(result)
                && !VMISettleResultEnum.REVERSEFAIL.getValue().equals(result)) || !hasTargetBill) {
            // The same message covers both a wrong result and a missing purchase-in bill.
            this.getView().showTipNotification(ResManager.loadKDString(
                    "请选择结算结果为“结算失败”或“反结算失败”且虚单不为空的数据重试结算。", "VMIRecordPlugin_20",
                    "scmc-pm-vmi", new Object[0]));
            return true;
        }
        // 查询结算批号下的结算记录
        DataSet dataSet =
                QueryServiceHelper.queryDataSet(this.getClass().getName(), "pm_vmisettlerecord",
                        "id", new QFilter[] {new QFilter("settlelotno", "=", settleLotNo)}, null);

        // 结算批号关联多个结算记录
        int settleLotRecordCount = dataSet.count("id", true);
        // Only the number of records is needed, so the data set is closed right after counting.
        dataSet.close();
        // E.g. two records in the lot give a count of 2 and show the confirm; a lone record
        // returns false and the retry operation proceeds.
        if (settleLotRecordCount > 1) {
            ConfirmCallBackListener listener =
                    new ConfirmCallBackListener(OPKEY_RETRYSETTLE, this);
            this.getView().showConfirm(ResManager.loadKDString(
                    "当前结算批号关联多张结算记录将一起重试结算，是否确认操作？", "VMIRecordPlugin_21",
                    "scmc-pm-vmi", new Object[0]),
                    MessageBoxOptions.OKCancel, listener);
            return true;
        } else {
            return false;
        }
    }

    /**
     * 页面操作
     * 
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // Runs the actual reverse or retry only after the operation succeeded; a failed operation
        // returns with nothing executed.
        super.afterDoOperation(e);

        String operateKey = e.getOperateKey();
        // 强制反结算
        if (OPKEY_SETTLEREVERSE.equals(operateKey)) {

            OperationResult operationResult = e.getOperationResult();
            if (!operationResult.isSuccess()) {
                return;
            }
            IDataModel model = this.getModel();

            // 结算批号与单据编号
            String settlelotno = (String) model.getValue("settlelotno");
            String billno = (String) model.getValue("billno");
            if (!StringUtils.isNotBlank(settlelotno)) {
                this.getView().showTipNotification(String.format(
                        ResManager.loadKDString(
                                "单据“%s”反结算失败，结算批号为空。", "VMIRecordPlugin_1",
                                "scmc-pm-vmi", new Object[0]),
                        billno));
                return;
            }
            // 关联结算记录
            QFilter filter = new QFilter("settlelotno", "=", settlelotno);
            // Counts every record sharing the lot, including the one on the form.
            DynamicObjectCollection records = QueryServiceHelper
                    .query("pm_vmisettlerecord", "id", new QFilter[] {filter});

            List<Long> recordIds = new ArrayList<Long>();
            // Record ids are collected only to count them; the reverse service itself is given the
            // lot number.
            records.forEach(r -> recordIds.add((Long) r.get("id")));

            // 缓存批号
            this.getView().getPageCache().put(CACHE_RECORDLOTNO, settlelotno);

            // 多条结算记录，则提示“是否同时反结算？”
            if (recordIds.size() > 1) {
                // The lot number was just stored in the page cache under the settlelotno key, but
                // confirmCallBack rereads it from the model field.
                ConfirmCallBackListener confirmCallBacks =
                        new ConfirmCallBackListener(operateKey, this);
                // YesNo buttons let confirmCallBack act only on Yes; No leaves the lot untouched.
                this.getView().showConfirm(
                        ResManager.loadKDString("当前结算批号关联多张结算记录，是否一同反结算？",
                                "VMIRecordPlugin_0", "scmc-pm-vmi", new Object[0]),
                        MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
            } else {
                settleReverse(settlelotno);
            }
        }
        // 重试结算按钮
        else if (OPKEY_RETRYSETTLE.equals(operateKey)) {

            OperationResult operationResult = e.getOperationResult();
            if (!operationResult.isSuccess()) {
                return;
            }
            // 结算批号
            String settleLotNo = (String) this.getModel().getValue("settlelotno");
            // 关联结算记录
            QFilter filter = new QFilter("settlelotno", "=", settleLotNo);
            // Only the row count matters here; a lot with exactly one record retries straight
            // away.
            DynamicObjectCollection currentLotNoRecords = QueryServiceHelper.query(
                    "pm_vmisettlerecord",
                    "id,settleresult,settlelotno", new QFilter[] {filter});

            // 多条结算记录，则提示“是否同时重试结算？”
            if (currentLotNoRecords.size() > 1) {
                ConfirmCallBackListener confirmCallBacks =
                        new ConfirmCallBackListener(operateKey, this);
                this.getView().showConfirm(
                        ResManager.loadKDString("当前结算批号关联多张结算记录，是否同时重试结算？",
                                "VMIRecordPlugin_12", "scmc-pm-vmi", new Object[0]),
                        MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
            } else {
                retrySettle(settleLotNo);
            }
        } else if("singlesettlereverse".equals(operateKey)){
            // singlesettlereverse only refreshes the form so it shows the state left by that
            // operation.
            this.getView().invokeOperation("refresh");
        }

    }

    /**
     * Resumes the action after a confirm box closes: the callback id, equal to the operation key,
     * picks reverse or retry, and any answer other than Yes does nothing.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {

        super.confirmCallBack(e);
        String actionId = e.getCallBackId();

        // 多个结算记录，强制反结算确认框
        if (OPKEY_SETTLEREVERSE.equals(actionId)) {
            if (e.getResult() == MessageBoxResult.Yes) {
                // The lot number is read again from the model rather than carried over from the
                // earlier step.
                String settlelotno = (String) this.getModel().getValue("settlelotno");
                settleReverse(settlelotno);
            }
        }
        // 多个结算记录，重试结算确认框
        else if (OPKEY_RETRYSETTLE.equals(actionId)) {
            if (e.getResult() == MessageBoxResult.Yes) {
                String settleLotNo = (String) this.getModel().getValue("settlelotno");
                // Retry rechecks that every entry across the lot has a purchase-in bill before
                // running.
                if (!this.validateRecord(settleLotNo)) {
                    return;
                }
                retrySettle(settleLotNo);
            }
        }
    }

    /**
     * Returns false with a tip as soon as any entry of any record in the lot lacks a purchase-in
     * bill id (null or 0). The query gives one row per entry, so a lot whose records hold four
     * entries is checked over four rows.
     */
    private boolean validateRecord(String settleLotNo) {
        QFilter filter = new QFilter("settlelotno", "=", settleLotNo);
        DynamicObjectCollection currentLotNoRecords = QueryServiceHelper.query(
                "pm_vmisettlerecord",
                "id,settleresult,settlelotno,billentry.purinbillid", new QFilter[] {filter});
        Long purinBillId;
        for (DynamicObject row : currentLotNoRecords) {
            purinBillId = row.getLong("billentry.purinbillid");
            if (purinBillId == null || purinBillId.equals(0L)) {
                this.getView().showTipNotification(ResManager.loadKDString("结算单据信息为空，不能进行重试结算。",
                        "VMIRecordPlugin_13", "scmc-pm-vmi", new Object[0]));
                return false;
            }
        }
        return true;
    }

    /**
     *
     * <p>
     * 反结算执行，将涉及整个结算批号的结算记录一起反结算
     * </p>
     *
     * @param settlelotno 结算批号
     */
    private void settleReverse(String settlelotno) {

        // A null result from the service is treated as nothing to report, so no message is shown
        // and no refresh runs.
        OperationResult result = VMISettleReverseService.settleReverse(settlelotno);
        if (result == null) {
            return;
        }
        this.getView().showOperationResult(result);
        // The refresh reloads the record so the form shows the new settlement result.
        this.getView().invokeOperation("refresh");
    }

    /**
     *
     * <p>
     * 重试结算执行，将涉及整个结算批号的结算记录一起重试结算
     * </p>
     *
     * @param settleLotNo 结算批号
     */
    private void retrySettle(String settleLotNo) {
        // Validated here as well because afterDoOperation reaches retrySettle directly for a
        // single-record lot.
        if (!this.validateRecord(settleLotNo)) {
            return;
        }
        // 重试结算
        OperationResult operationResult = VMISettleRetryService.retrySettle(settleLotNo);
        if (operationResult == null) {
            return;
        }
        this.getView().showOperationResult(operationResult);
        this.getView().invokeOperation("refresh");
    }
}
