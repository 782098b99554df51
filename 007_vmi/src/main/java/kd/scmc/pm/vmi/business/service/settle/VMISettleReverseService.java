/*
 * Reverses VMI settlements. Given settlement lot numbers, it fetches their records whose result is
 * settle success or reverse failure, splits each lot's record ids into an inner-transaction group
 * and an other group, and sends the first to VMIInnerDealService and the second to the instance
 * method simpleSettleReverse. That instance path reloads records lot by lot, locks the lot's
 * source bills through VMIMutexHelper, hands the lot to SettleReverseHandler and releases the
 * locks in a finally block. Outcomes are merged into one OperationResult whose message is reset
 * after each merge, and every simpleSettleReverse run saves one settlement log held in the
 * settleLogInfo field.
 */
package kd.scmc.pm.vmi.business.service.settle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.pm.utils.CommonUtils;
import kd.scmc.pm.vmi.business.helper.OperateHelper;
import kd.scmc.pm.vmi.business.helper.VMIMutexHelper;
import kd.scmc.pm.vmi.business.helper.VMISettleLogHelper;
import kd.scmc.pm.vmi.business.helper.VMISettleRecordHelper;
import kd.scmc.pm.vmi.business.pojo.VMISettleRecordEntryInfo;
import kd.scmc.pm.vmi.business.pojo.VMISettleRecordInfo;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleLogInfo;
import kd.scmc.pm.vmi.common.enums.VMISettleResultEnum;
import kd.scmc.pm.vmi.common.utils.CommonUtil;

public class VMISettleReverseService {
    private static final Log log = LogFactory.getLog(VMISettleReverseService.class);
    /**
     * Built at the start of each simpleSettleReverse run, it collects error tags and a final
     * result while the lots are processed, and is saved once at the end of that run.
     */
    private VMISettleLogInfo settleLogInfo;
    /**
     * Fields loaded per lot in simpleSettleReverse: header result and lot number plus entry
     * quantities, purchase-in and inventory bill links, and source bill references, which
     * convertDynamic2Info turns into the info map handed to SettleReverseHandler.
     */
    private static  String queryRecordField = "id,settletype,settlelotno,settleresult,billentry.qty,billentry.baseqty,billentry.auxqty,billentry.purinbillentity,billentry.purinbillid,billentry.purinbillstatus,billentry.purinbillnumber,billentry.purinbillentryseq,billentry.purinbillentryid,billentry.invbillentity,billentry.invbillid,billentry.invbillstatus,billentry.invbillnumber,billentry.invbillentryid,billentry.invbillentryseq,billentry.srcbillentryid,billentry.srcbillnumber,billentry.srcbillid,billentry.srcbillform";


    public static OperationResult settleReverse(String... allSettleLotNos) {
        log.info("进入反结算的结算批号为："+Arrays.toString(allSettleLotNos));
        // Lot numbers are handled in slices of at most 100, so 250 numbers run as three rounds of
        // 100, 100 and 50, each merged into the same result.
        List<List<String>> partition = CommonUtil.partition(Arrays.asList(allSettleLotNos), 100);
        OperationResult result = new OperationResult();
        // 每100个处理
        for (int i = 0; i < partition.size(); i++) {
            List<String> settleLotNos = partition.get(i);

            // 1.按结算批号，获取结算成功的结算记录，并携带转单方案，分组为内部交易，非内部交易
            QFilter settleResultFilter = new QFilter("settleresult", "in",
                new String[] { VMISettleResultEnum.SETTLESCUESS.getValue(), VMISettleResultEnum.REVERSEFAIL.getValue() });
            // 已经创建了内部调拨单的
            DataSet query = VMISettleRecordHelper.queryTransferBillAndRecord(settleLotNos.toArray(new String[0]),  settleResultFilter);

            // 2.内部交易反结算。内部交易结算反结算结果逻辑另行处理
            // 2.1 根据调拨单进行分组内部调拨的 及 非内部调拨单 的。
            Map<String, List<Long>> innerDealRecordIds = new HashMap<>(10);
            Map<String, List<Long>> isNotInnerDealRecordIds = new HashMap<>(10);
            for (Row row : query) {
                String settlelotno = row.getString("settlelotno");
                Boolean isintertransaction = row.getBoolean("isintertransaction");
                Long recordid = row.getLong("recordid");
                // A null or false flag puts the record in the non-inner group, so only an explicit
                // true goes to the inner-transaction reverse.
                if (isintertransaction != null && !Boolean.FALSE.equals(isintertransaction)) {
                    List<Long> innerRecordIds = innerDealRecordIds.get(settlelotno);
                    if (innerRecordIds == null) {
                        innerRecordIds = new ArrayList<>(5);
                    }
                    innerRecordIds.add(recordid);
                    // The put is needed because on the first record of a lot the list is new and
                    // not yet in the map.
                    innerDealRecordIds.put(settlelotno, innerRecordIds);
                } else {
                    List<Long> notRecordIds = isNotInnerDealRecordIds.get(settlelotno);
                    if (notRecordIds == null) {
                        notRecordIds = new ArrayList<>(5);
                    }
                    notRecordIds.add(recordid);
                    isNotInnerDealRecordIds.put(settlelotno, notRecordIds);
                }
            }
            // The DataSet is closed once every row has been grouped, before any reverse work
            // starts.
            query.close();

            // Empty results stand in when a group has no records, so mergeResult still has
            // something to merge.
            OperationResult innnerSettleNoReverseOpR = new OperationResult() ;
            OperationResult notInnerSettleNoReverseOpR = new OperationResult();
            // 3.内部交易的反结算
            if (!CommonUtils.isNull(innerDealRecordIds)) {
                innnerSettleNoReverseOpR = VMIInnerDealService.innerDealSettleReverse(innerDealRecordIds);
            }
            // 4.非内部交易的反结算
            if (!CommonUtils.isNull(isNotInnerDealRecordIds)) {
                // A fresh instance is used for each slice, so the log state of one slice never
                // carries into the next.
                notInnerSettleNoReverseOpR = getInstance().simpleSettleReverse(isNotInnerDealRecordIds);
            }
            // The result from earlier slices is passed in, so a failure in any slice leaves the
            // overall result failed.
            result = mergeResult(result, innnerSettleNoReverseOpR, notInnerSettleNoReverseOpR);
        }
        return result;
    }

    /**
     * Each call gives a new object because simpleSettleReverse keeps its settlement log in an
     * instance field.
     */
    private static VMISettleReverseService getInstance() {
        return new VMISettleReverseService();
    }

    private static OperationResult mergeResult(OperationResult result, OperationResult innnerSettleNoReverseOpR,
        OperationResult notInnerSettleNoReverseOpR) {
        if (innnerSettleNoReverseOpR != null) {
            OperateHelper.merageOpR(result,innnerSettleNoReverseOpR);
        }
        if (notInnerSettleNoReverseOpR != null ) {
            OperateHelper.merageOpR(result,notInnerSettleNoReverseOpR);
        }
        // The message reflects the combined success flag after both merges, not just the latest
        // slice.
        result.setMessage(result.isSuccess() ? ResManager.loadKDString("反结算成功。","VMISettleReverseService_8",
                "scmc-pm-vmi") :  ResManager.loadKDString("反结算失败。","VMISettleReverseService_9",
                "scmc-pm-vmi"));

        return result;
    }

    /**
     * 单一反结算
     * @param recordId 当前结算记录ID
     * @param settleNo 当前结算记录 结算批号
     * @return 操作结果
     */
    public static OperationResult singleSettleReverse(Long recordId,String settleNo){
        // Wraps one record under its lot number and goes straight to the non-inner path, without
        // the settle-result filter or the inner-transaction split used by settleReverse.
        Map<String, List<Long>> oneBatch = new HashMap<>(2);
        oneBatch.put(settleNo,Collections.singletonList(recordId));
        return getInstance().simpleSettleReverse(oneBatch);
    }

    /**
     * 普通反结算,非内部反结算
     * @param isNotInnerDealRecordIds 每个结算批号对应的反结算记录的ID
     * @return 操作结果
     */
    @SuppressWarnings({"all"})
    private OperationResult simpleSettleReverse(Map<String, List<Long>> isNotInnerDealRecordIds) {
        log.info("simpleSettleReverse反结算的结算："+isNotInnerDealRecordIds);
        // The trace span is closed by try-with-resources even if the method throws.
        try (TraceSpan span = Tracer.create(this.getClass().getName(), "doSettleReverse")) {
            OperationResult result = new OperationResult();
            // 2.加载结算记录，获取入参结算记录
            HashSet<Long> oneBatchRecordIds = new HashSet<>(10);
            // Ids from all lots go into one set, so a record listed twice is loaded once.
            isNotInnerDealRecordIds.forEach((k, v) -> oneBatchRecordIds.addAll(v));
            QFilter settleNofilter = new QFilter("id", "in", oneBatchRecordIds);
            // This light load only feeds the log and the grouping by lot; full fields are loaded
            // per lot below.
            DynamicObject[] records = BusinessDataServiceHelper.load("pm_vmisettlerecord","id,settlelotno,"
                +"settletype,billentry.srcbillnumber,billentry.srcbillid", new QFilter[] { settleNofilter });
            // 2.1初始化日志
            settleLogInfo = VMISettleLogHelper.buildSettleLog(isNotInnerDealRecordIds.keySet().toArray(new String[0]),records);

            // 根据结算批号分组
            Map<String, ArrayList<Long>> settleNoAndRecordDym = VMISettleRecordHelper.groupBySettle(records);

            for (Map.Entry<String, ArrayList<Long>> oneSetlleNoEntry : settleNoAndRecordDym.entrySet()) {
                String settleLotNo = oneSetlleNoEntry.getKey();
                log.info("当前进行反结算的批次为：" + settleLotNo);
                ArrayList<Long> recordIdList = oneSetlleNoEntry.getValue();
                // Each lot is reloaded with queryRecordField, so a lot whose records no longer
                // exist is skipped.
                DynamicObject[] oneLotRecord =
                    BusinessDataServiceHelper.load("pm_vmisettlerecord", queryRecordField, new QFilter[] { new QFilter("id","in",recordIdList)});
                // 处理当前结算批号的业务，不存在业务单据，跳过处理
                if (oneLotRecord  == null || oneLotRecord.length == 0) {
                    continue;
                }
                log.info("当前进行反结算的批次结算记录数量为 " + oneLotRecord.length);

                List<DynamicObject> recordList = Arrays.asList(oneLotRecord);
                // The info objects are created with reverse success as their target result; the
                // catch block below changes them to reverse failure.
                Map<Long, VMISettleRecordInfo> settleRecordInfoMap =
                    VMISettleRecordHelper.convertDynamic2Info(recordList,VMISettleResultEnum.REVERSESUCCESS);

                // Declared outside the try so the finally block can release whatever locks were
                // obtained.
                Set<Long> addDoVMIOPMutex = null;
                try {
                    // 3.并发检查
                    // 3.1 获取单号
                    Map<Long, String> transferBillIdAndNo = getTransferBillIdAndNo(settleRecordInfoMap);
                    // The lot goes on only when one lock is held per distinct source bill id; a
                    // lot with no source bills always fails here, since the returned set is then
                    // null, empty, or of a size other than zero.
                    addDoVMIOPMutex = VMIMutexHelper.addDoVMIOPMutex(transferBillIdAndNo);
                    // 当前结算中存在不在VMI并发执行属性中的为不成功状态。
                    if (addDoVMIOPMutex == null || addDoVMIOPMutex.isEmpty()
                        || addDoVMIOPMutex.size() != transferBillIdAndNo.size()) {
                        // 当前批号的情况汇总到当前结果中
                        OperationResult oneSettleLotOpR = new OperationResult();
                        // The bill count is the number of records in the lot, and the error names
                        // the lot number.
                        oneSettleLotOpR.setBillCount(settleRecordInfoMap.size());
                        // 一批结算批号
                        OperateErrorInfo errorInfo = new OperateErrorInfo();
                        errorInfo.setTitle(ResManager.loadKDString("反结算失败。","VMISettleReverseService_9",
                            "scmc-pm-vmi"));
                        String msg = String.format(ResManager.loadKDString("结算批号为 %1$s 反结算失败，当前批次正在执行VMI其他操作，请稍后再试。",
                            "VMISettleReverseService_16","scmc-pm-vmi"),settleLotNo);
                        errorInfo.setMessage(msg);
                        errorInfo.setLevel(ErrorLevel.Error);
                        oneSettleLotOpR.setSuccess(false);
                        oneSettleLotOpR.addErrorInfo(errorInfo);
                        OperateHelper.merageOpR(result, oneSettleLotOpR);
                        result.setMessage(result.isSuccess() ? ResManager.loadKDString("反结算成功。","VMISettleReverseService_8",
                                "scmc-pm-vmi") :  ResManager.loadKDString("反结算失败。","VMISettleReverseService_9",
                                "scmc-pm-vmi"));
                        log.info("当前反结算结束的结果为：" + oneSettleLotOpR);
                        // Skipping the lot still runs the finally block, so any locks gained
                        // before the check are released.
                        continue;
                    }

                    // The handler does the actual reverse for this lot, and its result is merged
                    // into the run's result.
                    OperationResult oneSettleLotOpR = new SettleReverseHandler(settleRecordInfoMap).settleReverse();
                    OperateHelper.merageOpR(result, oneSettleLotOpR);
                    result.setMessage(result.isSuccess()? ResManager.loadKDString("反结算成功。","VMISettleReverseService_8",
                            "scmc-pm-vmi") :  ResManager.loadKDString("反结算失败。","VMISettleReverseService_9",
                            "scmc-pm-vmi"));
                    log.info("当前反结算结束的结果为：" + oneSettleLotOpR);

                } catch (Exception e) {
                    // 所有的情况都标记为反结算失败，给结算日志增加对应的异常信息标记
                    String msg = e.getMessage()+Arrays.toString(e.getStackTrace());
                    // The message joins the exception text with the stack trace, is added as a log
                    // tag and is written onto every record of the lot, whose failed state is then
                    // saved.
                    log.error("非内部交易反结算出错："+msg);
                    settleLogInfo.addSettleLogTag(msg);
                    settleLogInfo.setSettleResult(VMISettleResultEnum.REVERSEFAIL.getValue());
                    // 所有的情况都标记为结算失败，给结算日志增加对应的异常信息标记
                    VMISettleRecordHelper.addExceptionMsg(settleRecordInfoMap, settleRecordInfoMap.keySet(),
                        msg, VMISettleResultEnum.REVERSEFAIL);
                    // 更新失败状态
                    VMISettleRecordHelper.updateVMIRecord(settleRecordInfoMap);
                    // Only this lot is aborted; the loop continues with the next lot.
                    result.setSuccess(false);
                    result.setMessage(ResManager.loadKDString("反结算失败。","VMISettleReverseService_9",
                            "scmc-pm-vmi"));
                } finally {
                    // A partial set from a failed lock check is released here too.
                    if (addDoVMIOPMutex != null && !addDoVMIOPMutex.isEmpty()) {
                        // 删除vmi执行标志
                        VMIMutexHelper.releaseVMIOPMutex(addDoVMIOPMutex);
                    }
                }
            }
            // 结算日志
            settleLogInfo.setSettleResult(result.isSuccess()? VMISettleResultEnum.REVERSESUCCESS.getValue() :VMISettleResultEnum.REVERSEFAIL.getValue());
            if (!result.isSuccess()) {
                // Error messages are copied into the log only on failure, so a successful log has
                // just the tags added by the catch block.
                result.getAllErrorOrValidateInfo().forEach(errorInfo->settleLogInfo.addSettleLogTag(errorInfo.getMessage()));
            }
            // One log is saved per run, covering every lot in the map.
            VMISettleLogHelper.save(Collections.singletonList(settleLogInfo));
            return result;
        }
    }

    /**
     * 获取结算记录分录关联的源单ID与源单单号
     */
    private Map<Long, String> getTransferBillIdAndNo(Map<Long, VMISettleRecordInfo> settleRecordInfoMap) {
        Map<Long,String> billIdAndNo = new HashMap<>(10);
        if ( settleRecordInfoMap == null || settleRecordInfoMap.isEmpty() ) {
            return billIdAndNo;
        }
        // Records without entries add nothing, so a lot whose records have no entries reaches the
        // lock step with an empty map.
        settleRecordInfoMap.values().forEach(rec->{
            Map<Long, VMISettleRecordEntryInfo> entryInfos = rec.getEntryInfos();
            if ( entryInfos == null || entryInfos.isEmpty() ) { return;}
            entryInfos.values().forEach(row->{
                // Entries sharing a source bill id collapse into one key, the last number read
                // winning, so locks are counted per distinct bill rather than per entry.
                String s = billIdAndNo.put(row.getSrcBillId(), row.getSrcBillNumber());
            });
        });
        return billIdAndNo;
    }

}
