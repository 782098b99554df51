package kd.scmc.pm.vmi.business.service.settle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;
import kd.scmc.pm.utils.CommonUtils;
import kd.scmc.pm.vmi.business.helper.BotpHelper;
import kd.scmc.pm.vmi.business.helper.OperateHelper;
import kd.scmc.pm.vmi.business.helper.VMISettleLogHelper;
import kd.scmc.pm.vmi.business.helper.VMISettleModelHelper;
import kd.scmc.pm.vmi.business.helper.VMISettleRecordHelper;
import kd.scmc.pm.vmi.business.pojo.GenerateTargetResult;
import kd.scmc.pm.vmi.business.pojo.VMISettleModelInfo;
import kd.scmc.pm.vmi.business.pojo.VMISettleRecordEntryInfo;
import kd.scmc.pm.vmi.business.pojo.VMISettleRecordInfo;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMIRecordPurInInfo;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleLogInfo;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleParam;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleResult;
import kd.scmc.pm.vmi.common.enums.VMISettleOpEnum;
import kd.scmc.pm.vmi.common.enums.VMISettleResultEnum;
import kd.scmc.pm.vmi.common.enums.VMISettleTypeEnum;

/**
 * 内部交易 结算
 */
public class VMIInnerDealService {
    /**
     * Transfer bills being settled; VMISettle replaces this with the list beforeDoSettle returns,
     * which is the same list after its entries are changed in place.
     */
    List<DynamicObject> settleBills;
    /**
     * Holds the settle type that picks the beforeDoSettle branch, and the param map whose
     * "entryinfo" JSON carries the manual quantities and prices.
     */
    VMISettleParam settleParam;
    /**
     * Created in settle from the settle parameters, then tagged with errors and given a final
     * result before it is saved.
     */
    private VMISettleLogInfo settleLogInfo;
    private static String ENTITY_MATERIALREQOUTBILL = "im_materialreqoutbill";
    private static String ENTITY_PURINBILL = "im_purinbill";
    /**
     * Maps each transfer-bill entry id to its bill id. Filtering removes entries by bill id, and
     * the remaining pairs drive both the BOTP push and the link lookup.
     */
    private Map<Long, Long> transferEntryIdAndBillIdMap;
    /**
     * Settlement record per transfer bill, keyed by transfer bill id; every failure and success
     * step in this class writes into these records before they are saved.
     */
    private Map<Long, VMISettleRecordInfo> settleRecordInfoMap;
    /**
     * Ids of purchase-in bills that were saved by the push. After submit it is narrowed to the ids
     * that submitted successfully, so audit only sees those.
     */
    HashSet<Object> purInBillIds = new HashSet<>(8);
    /**
     * Loaded in doPurInBillOperate so that failed submit or audit results can be matched to bill
     * numbers.
     */
    List<DynamicObject> purInBillList = new ArrayList<>(8);
    private static final BigDecimal ZERO = BigDecimal.ZERO;
    /**
     * Maps a settlement lot number to its record ids; set only by the reversal constructor.
     */
    private Map<String, List<Long>> innerDealRecordIds;
    private static final Log log = LogFactory.getLog(VMIInnerDealService.class);
    private VMISettleResult result = new VMISettleResult();
    /**
     * Entry field keys that getQtyMap reads from the manual-settlement JSON and that
     * beforeDoSettle writes back onto the entries.
     */
    private static List<String> fieldList = new ArrayList<>();

    static {
        // Three quantity fields followed by three price fields; only keys listed here are copied
        // from the front-end entry info.
        fieldList.add("qty");
        fieldList.add("baseqty");
        fieldList.add("auxqty");
        fieldList.add("price");
        fieldList.add("priceandtax");
        fieldList.add("amountandtax");
    }

    /**
     * Settlement constructor; the derived maps are built later in doSettle, so only the inputs are
     * stored here.
     */
    public VMIInnerDealService(List<DynamicObject> settleBills, VMISettleParam settleParam) {
        this.settleBills = settleBills;
        this.settleParam = settleParam;
    }

    /**
     * Public settlement entry point. Each call builds a fresh instance, so the shared fields never
     * carry state from one settlement to another.
     */
    public static VMISettleResult innerDealSettle(List<DynamicObject> settleBills, VMISettleParam settleParam) {
        VMIInnerDealService service = new VMIInnerDealService(settleBills, settleParam);
        return service.VMISettle();
    }

    /**
     * Quantities must be adjusted before settle builds the record info and the entry map, because
     * both read the entry values.
     */
    private VMISettleResult VMISettle() {
        VMISettleTypeEnum settleType = this.settleParam.getSettleType();
        // For CYCLE or MANUAL settlement the entries are modified in place; any other type passes
        // through unchanged.
        this.settleBills = beforeDoSettle(this.settleBills, settleType);
        return this.settle(this.settleBills, this.settleParam);
    }

    private VMISettleResult settle(List<DynamicObject> settleBills, VMISettleParam settleParam) {
        // The log is built from the settle parameters and records every transfer bill passed in,
        // including ones that are later filtered out.
        this.settleLogInfo = VMISettleLogHelper.buildLogInfoBySettleParam(settleParam, VMISettleOpEnum.SETTLE);
        VMISettleLogHelper.addTransferBillInfo(this.settleLogInfo, settleBills.toArray(new DynamicObject[0]));
        // 根据物权转移单中源单信息的单据实体，获取结算模型配置
        Map<String, VMISettleModelInfo> settleModelInfoMap = getSettleModelFromSettleBills(settleBills);
        log.info("vmiSettle方法 获取的结算模型的信息为：" + settleModelInfoMap);
        // 将转移单按照源单实体分组
        Map<String, List<DynamicObject>> groupBySrcBillEntity = this.groupBySrcEntity(settleBills);
        // The result replaces the field's default instance; a failing model check returns that
        // field instance with success set to false.
        this.result = this.doSettle(settleModelInfoMap, groupBySrcBillEntity, settleParam);
        // The log result mirrors result.isSuccess(), and on failure the per-bill-number messages
        // are added as a tag.
        if (!this.result.isSuccess()) {
            this.settleLogInfo.addSettleLogTag(this.result.getSettleFailBillNoAndMsgs().toString()); // 设置结算日志
            this.settleLogInfo.setSettleResult(VMISettleResultEnum.SETTLEFAIL.getValue());
        } else {
            this.settleLogInfo.setSettleResult(VMISettleResultEnum.SETTLESCUESS.getValue());
        }
        // Written as a single-element list once the overall outcome is known.
        VMISettleLogHelper.save(Collections.singletonList(this.settleLogInfo));
        return this.result;
    }

    /**
     * 1. 验证结算模型，验证通过则执行2
     * 2. 按结算模型的转换规则，由转移单生成内部交易采购入库单，并提交、审核。
     */
    private VMISettleResult doSettle(Map<String, VMISettleModelInfo> settleModelInfoMap, Map<String, List<DynamicObject>> groupBySrcBillEntity, VMISettleParam settleParam) {
        // A non-null message means the models don't cover the bills, and in that case nothing is
        // generated and no settlement record is saved.
        String checkSettleModelErrMsg = this.checkSettleModel(groupBySrcBillEntity, settleModelInfoMap);
        if (!CommonUtils.isNull(checkSettleModelErrMsg)) {
            this.settleLogInfo.addSettleLogTag(checkSettleModelErrMsg);
            VMISettleLogHelper.save(Collections.singletonList(this.settleLogInfo));
            this.result.setSuccess(false);
            this.result.setMessage(checkSettleModelErrMsg);
            return this.result;
        }

        // Built from the adjusted bills; filterHasQtyAndAmountInfo later removes the entries of
        // bills that have no price.
        this.transferEntryIdAndBillIdMap = this.getSettleTransferEntryIdAndBillIdMap(this.settleBills);
        // One record per transfer bill; later steps add purchase-in links, statuses and error
        // messages to these records.
        this.settleRecordInfoMap = VMISettleRecordHelper.buildTransferBillInfo4Record(this.settleBills, settleParam);
        // Only one conversion rule is used for the whole batch: the first non-null model in the
        // map's iteration order. For example, {A: null, B: modelB} resolves to modelB's rule for
        // bills of every source entity.
        VMISettleModelInfo vmiSettleModelInfo = null;
        if (settleModelInfoMap != null && !settleModelInfoMap.isEmpty()) {
            Iterator<VMISettleModelInfo> modelIterator = settleModelInfoMap.values().iterator();
            while (modelIterator.hasNext()) {
                VMISettleModelInfo info = modelIterator.next();
                if (info != null) {
                    vmiSettleModelInfo = info;
                    break;
                }
            }
        }
        // A missing model or an empty purchase-in rule id fails every record, using the bill ids
        // from settleParam's own entry-to-bill map, and saves the records.
        if (vmiSettleModelInfo == null || StringUtils.isEmpty(vmiSettleModelInfo.getToPurInBillRuleID())) {
            String errorMsg = ResManager.loadKDString("VMI结算模型配置错误，请调整后再进行结算。", "VMIInnerDealService_0", "scmc-pm-vmi");
            log.error("内部交易 " + errorMsg);
            VMISettleRecordHelper.addExceptionMsg(this.settleRecordInfoMap, settleParam.getTransferEntryIdAndBillIdMap().values(), errorMsg, VMISettleResultEnum.SETTLEFAIL);
            VMISettleRecordHelper.saveVMIRecord(this.settleRecordInfoMap, true);
            this.settleLogInfo.addSettleLogTag(errorMsg);
            this.result.setSuccess(false);
            this.result.setMessage(errorMsg);

            return this.result;
        } else {
            // The steps below must run in order: generation fills purInBillIds, linking reads
            // them, submit narrows them, and the status refresh reads the links written by
            // addRecordInfo.
            String toPurInBillRuleID = vmiSettleModelInfo.getToPurInBillRuleID();
            try {
                // 移除无价格信息的单据
                this.filterHasQtyAndAmountInfo(this.settleBills);
                // 生成采购入库单
                this.generatePurInBill(toPurInBillRuleID, settleParam.getParam());
                // 构建采购入库单信息至记录
                this.addRecordInfo();
                // 入库单执行提交+审核
                this.doPurInBillOperate();
                // 更新结算记录信息
                this.updateRecordInfo();
            } catch (Exception e) {
                // The formatted message holds only the exception's stack trace, and it is applied
                // to every transfer bill still in the entry map.
                String msg = String.format(ResManager.loadKDString("内部交易结算出错： %1$s。", "VMIInnerDealService_12", "scmc-pm-vmi"), Arrays.toString(e.getStackTrace()));
                log.error(msg);
                VMISettleRecordHelper.addExceptionMsg(this.settleRecordInfoMap, this.transferEntryIdAndBillIdMap.values(), msg, VMISettleResultEnum.SETTLEFAIL);
            } finally {
                // Records are saved whether or not a step threw, so partial links and error
                // messages are kept.
                VMISettleRecordHelper.saveVMIRecord(this.settleRecordInfoMap, true);
            }

            // Overall success is computed from the records' final results, not from whether an
            // exception was caught.
            return this.buildSettleResult(this.settleRecordInfoMap);
        }
    }

    /**
     * 移除无价格信息的单据
     *
     * @param settleBills
     */
    private void filterHasQtyAndAmountInfo(List<DynamicObject> settleBills) {
        // 价格信息（不含税单价、含税单价、含税金额）存在为空或0时，移除该单据且在结算记录中报错。
        if (CommonUtils.isNull(settleBills) || CommonUtils.isNull(this.transferEntryIdAndBillIdMap)) {
            // Returns if either the bill list or the entry map is null or empty, so later steps
            // run with the map as it is.
            return;
        }
        // Iterates and removes from a copy, so the list passed in keeps its bills; what actually
        // excludes a bill from later steps is the pruning of transferEntryIdAndBillIdMap below.
        Iterator<DynamicObject> iterator = new ArrayList<>(settleBills).iterator();
        List<Long> hasNoAmountInfoBillIdList = new ArrayList<>();

        while (iterator.hasNext()) {
            DynamicObject bill = iterator.next();
            // 物权转移单单据 id
            Long billId = (Long) bill.getPkValue();
            DynamicObjectCollection billEntrys = bill.getDynamicObjectCollection("billentry");
            for (int i = 0; i < billEntrys.size(); i++) {
                DynamicObject entry = billEntrys.get(i);
                BigDecimal price = entry.getBigDecimal("price");
                BigDecimal priceAndTax = entry.getBigDecimal("priceandtax");
                BigDecimal amountAndTax = entry.getBigDecimal("amountandtax");
                // A bill is dropped if any one entry has a null or zero value in price,
                // priceandtax or amountandtax. For example, an entry with 10, 11.3 and 0 drops its
                // whole bill, and the break stops checking its other entries.
                if (price == null || priceAndTax == null || amountAndTax == null || price.compareTo(ZERO) == 0 || priceAndTax.compareTo(ZERO) == 0 || amountAndTax.compareTo(ZERO) == 0) {
                    hasNoAmountInfoBillIdList.add(billId);
                    iterator.remove();
                    break;
                }
            }
        }

        // 单据存在需要移除的单据
        if (hasNoAmountInfoBillIdList.isEmpty()) {
            return;
        }
        // Removing by value drops every entry id that belongs to the excluded bills, so no row of
        // those bills is pushed or tracked.
        this.transferEntryIdAndBillIdMap.values().removeAll(hasNoAmountInfoBillIdList);
        // 设置结算失败信息
        for (Long hasNoAmountInfoBillId : hasNoAmountInfoBillIdList) {
            // Assumes every excluded bill has a record, because the records were built from the
            // same bills.
            VMISettleRecordInfo recordInfo = this.settleRecordInfoMap.get(hasNoAmountInfoBillId);
            recordInfo.setSettleSuccess(false);
            // 价格信息为空，不能进行结算。
            recordInfo.setSettledetails(ResManager.loadKDString("价格信息为空，不能进行结算。", "VMIInnerDealService_1", "scmc-pm-vmi"));
        }
    }

    private void updateRecordInfo() {
        // Collects the generated bill ids per entity from the records, so only purchase-in bills
        // that were linked by addRecordInfo are queried.
        Map<String, HashSet<Long>> entityAndBillIds = VMISettleRecordHelper.buildEntityAndVBillIds(new ArrayList<>(this.settleRecordInfoMap.values()));
        log.info("更新结算记录 结算虚单信息：" + entityAndBillIds);
        HashSet<Long> purInBillIds = entityAndBillIds.get(ENTITY_PURINBILL);
        log.info("更新结算记录 入库虚单ID信息：" + purInBillIds);
        Map<Long, String> purInBillIdAndStatusMap = this.queryBillStatus(ENTITY_PURINBILL, purInBillIds);
        log.info("更新结算记录 入库单单据状态：" + purInBillIdAndStatusMap);
        // An empty invoice map is passed, so any entry with a non-zero invoice bill id reads a
        // null status there and keeps its record from being marked successful.
        this.settleRecordInfoMap = this.updateRecordStatusBySettle(purInBillIdAndStatusMap, new HashMap<>(10), this.settleRecordInfoMap);
        log.info("更新结算记录 结束：" + this.settleRecordInfoMap);
    }

    /**
     * 更新结算记录
     */
    private Map<Long, VMISettleRecordInfo> updateRecordStatusBySettle(Map<Long, String> purInBillIdAndStatusMap, Map<Long, String> invBillIdAndStatusMap, Map<Long, VMISettleRecordInfo> settleRecordInfoMap) {
        // Returns null only when all three maps are null or empty; otherwise the record map is
        // iterated.
        if (CommonUtils.isNull(purInBillIdAndStatusMap) && CommonUtils.isNull(invBillIdAndStatusMap) && CommonUtils.isNull(settleRecordInfoMap)) {
            return null;
        }
        for (Entry<Long, VMISettleRecordInfo> recordInfoEntry : settleRecordInfoMap.entrySet()) {
            VMISettleRecordInfo record = recordInfoEntry.getValue();
            if (CommonUtils.isNull(record)) {
                continue;
            }
            Map<Long, VMISettleRecordEntryInfo> entryInfos = record.getEntryInfos();
            if (CommonUtils.isNull(entryInfos)) {
                continue;
            }

            // Each record starts out successful and loses that state if any entry fails a check;
            // when no entry fails, every entry is linked and its bills are in status "C".
            boolean success = true;
            for (Entry<Long, VMISettleRecordEntryInfo> entry : entryInfos.entrySet()) {
                VMISettleRecordEntryInfo recordEntryInfo = entry.getValue();
                Long purInBillId = recordEntryInfo.getPurInBillId();
                Long invBillId = recordEntryInfo.getInvBillId();
                // An entry with no linked purchase-in bill (null or 0) fails the record and skips
                // the record's remaining entries.
                if (purInBillId == null || purInBillId.compareTo(0L) == 0) {
                    success = false;
                    break;
                }

                String purInStatus = purInBillIdAndStatusMap.get(purInBillId);
                // Only status "C" counts as done, and a bill id missing from the status map reads
                // null and fails the check.
                if (!"C".equals(purInStatus)) {
                    success = false;
                }

                recordEntryInfo.setPurInBillStatus(purInStatus);
                if (invBillId != null && invBillId.compareTo(0L) != 0) {
                    String invStatus = invBillIdAndStatusMap.get(invBillId);
                    if (!"C".equals(invStatus)) {
                        success = false;
                    }

                    recordEntryInfo.setInvBillStatus(invStatus);
                }
            }
            // Only promotes records to success and clears their details; records that don't pass
            // keep whatever failure state earlier steps gave them.
            if (success) {
                record.setSettledetails((String) null);
                record.setSelttleResult(VMISettleResultEnum.SETTLESCUESS);
            }
        }
        return settleRecordInfoMap;
    }

    /**
     * 查询单据的最新状态
     */
    private Map<Long, String> queryBillStatus(String tarBillEntity, Collection<Long> billIDs) {
        Map<Long, String> billStatusMap = new HashMap<>(10);
        // A null or empty id collection returns an empty map without querying.
        if (CommonUtils.isNull(billIDs)) {
            return billStatusMap;
        } else {
            // One row per bill; the map holds each id's latest billstatus code.
            DynamicObjectCollection billStatusDB = QueryServiceHelper.query(tarBillEntity, "id,billstatus", new QFilter[]{new QFilter("id", "in", billIDs)});
            Iterator<DynamicObject> billIterator = billStatusDB.iterator();

            while (billIterator.hasNext()) {
                DynamicObject bill = billIterator.next();
                billStatusMap.put((Long) bill.get("id"), bill.getString("billstatus"));
            }

            return billStatusMap;
        }
    }

    /**
     * 入库执行提交+审核
     */
    private void doPurInBillOperate() {
        // Nothing to submit when generation saved no purchase-in bills.
        if (CommonUtils.isNull(this.purInBillIds)) {
            return;
        }

        // Only id and billno are loaded, which is enough for handleFailInfo to map failures to
        // bill numbers.
        DynamicObject[] purInBills = BusinessDataServiceHelper.load(ENTITY_PURINBILL, "id,billno",
                new QFilter[]{new QFilter("id", "in", this.purInBillIds)});
        //加载入库单
        this.purInBillList = new ArrayList<>(Arrays.asList(purInBills));
        // 保存内部交易提交成功的单据ID
        List<Object> innerDealSubmitSuccess = new ArrayList<>(10);
        // A live view of the entry map's values, so it reflects the pruning already done; it is
        // the target list when an exception is recorded.
        Collection<Long> transferBillIds = this.transferEntryIdAndBillIdMap.values();
        try {
            // Submits every saved purchase-in bill at once; a partial failure still returns the
            // ids that did succeed.
            OperationResult purInSubmitOpR = OperateHelper.invokeBillOp("submit", ENTITY_PURINBILL, this.purInBillIds.toArray());
            // 处理提交失败的操作结果(处理提交失败的入库单结果，更新到{结算记录列表})
            if (!purInSubmitOpR.isSuccess()) {
                // Failure messages are keyed by purchase-in bill and written to the records as
                // settle failures.
                VMISettleRecordHelper.addTargetBillOpFailMsg(this.settleRecordInfoMap, OperateHelper.handleFailInfo("submit", purInSubmitOpR, this.purInBillList), VMISettleResultEnum.SETTLEFAIL);
            }
            // 放入提交成功的ID
            innerDealSubmitSuccess = purInSubmitOpR.getSuccessPkIds();
            log.info("内部交易 入库单提交成功地ID为：" + innerDealSubmitSuccess);
            // 处理提交成功的入库单ID
            this.purInBillIds.clear();
            Iterator<Object> successIterator = innerDealSubmitSuccess.iterator();
            while (successIterator.hasNext()) {
                Object id = successIterator.next();
                if (!this.purInBillIds.contains(id)) {
                    this.purInBillIds.add(id);
                }
            }
        } catch (Exception e) {
            String exceptionMsg = e.toString().concat(Arrays.toString(e.getStackTrace()));
            log.error("内部交易 入库提交 or 审核 出错" + exceptionMsg);
            // After a submit exception the id set is emptied, so the audit step below returns at
            // once.
            this.purInBillIds.clear();
            VMISettleRecordHelper.addExceptionMsg(this.settleRecordInfoMap, transferBillIds, exceptionMsg, VMISettleResultEnum.SETTLEFAIL);
        }

        // 入库单 审核
        if (CommonUtils.isNull(this.purInBillIds)) {
            return;
        }
        try {
            // Audit failures are recorded per bill, and bills that audited stay in status "C" for
            // the later status refresh.
            OperationResult purInAuditOpR = OperateHelper.invokeBillOp("audit", ENTITY_PURINBILL, this.purInBillIds.toArray());
            if (!purInAuditOpR.isSuccess()) {
                // 处理审核失败的操作结果(处理审核失败的入库单结果，更新到结算记录列表)
                Map<Long, String> auditFialMsg = OperateHelper.handleFailInfo("audit", purInAuditOpR, this.purInBillList);
                VMISettleRecordHelper.addTargetBillOpFailMsg(this.settleRecordInfoMap, auditFialMsg, VMISettleResultEnum.SETTLEFAIL);
            }
            log.info("内部交易 入库单审核成功地ID为：" + purInAuditOpR.getSuccessPkIds());
        } catch (Exception e) {
            String exceptionMsg = e.toString().concat(Arrays.toString(e.getStackTrace()));
            log.error("内部交易 入库提交 or 审核 出错" + exceptionMsg);
            // An audit exception marks every remaining transfer bill as failed, including those
            // whose bills did audit.
            VMISettleRecordHelper.addExceptionMsg(this.settleRecordInfoMap, transferBillIds, exceptionMsg, VMISettleResultEnum.SETTLEFAIL);
        }
    }

    /**
     * 最终构造 结算记录
     */
    private void addRecordInfo() {

        // 组织完单据后，构建所有下游生成单据至记录信息中。
        if (!CommonUtils.isNull(this.purInBillIds) && !CommonUtils.isNull(this.transferEntryIdAndBillIdMap)) {
            // 请求BOTP接口，查询虚单链路信息
            log.info("查询虚单链路信息 开始：" + System.currentTimeMillis());
            // The bill-id and entry-id arrays come from values() and keySet() of the same HashMap,
            // which iterate in the same order, so the two arrays line up index by index.
            List<BFRow> targetRowIds = BFTrackerServiceHelper.loadTargetRowIds("pm_transferbill", "billentry",
                    this.transferEntryIdAndBillIdMap.values().toArray(new Long[]{}), // 转移单ID
                    this.transferEntryIdAndBillIdMap.keySet().toArray(new Long[]{}), // 分录ID
                    OperateHelper.getBFTrackerOperateOption());
            log.info("查询虚单链路信息 结束：" + System.currentTimeMillis());
            // 采购入库单
            TableDefine purInTableDefine = ConvertMetaServiceHelper.loadTableDefine(ENTITY_PURINBILL, "billentry");
            // Keeps only the tracked rows that land in the purchase-in entry table and belong to
            // bills this run saved.
            Map<Long, Long> TFRowIDAndPInRowID = this.getTFRowIdANdTargetRowId(targetRowIds, purInTableDefine.getTableId(), this.purInBillIds);
            // Copies the purchase-in bill id, number, entry id, seq and status onto each record
            // entry whose transfer row was linked.
            this.addPurInBillInfo(this.transferEntryIdAndBillIdMap, TFRowIDAndPInRowID);
        }
    }

    /**
     * 拼装转移单行ID 和 采购入库单行ID的映射关系
     */
    private Map<Long, Long> getTFRowIdANdTargetRowId(List<BFRow> targetRowIds, Long targetTableID, HashSet<Object> targetBillIDs) {
        // Builds a source-row to target-row map. If one transfer row links to several purchase-in
        // rows, the last one seen wins.
        Map<Long, Long> tFRowIDAndTargetRowID = new HashMap<>(targetRowIds.size());
        Iterator<BFRow> rowIterator = targetRowIds.iterator();

        while (rowIterator.hasNext()) {
            BFRow bfRow = rowIterator.next();
            BFRowId sId = bfRow.getSId();
            BFRowId id = bfRow.getId();
            Long tableId = id.getTableId();
            Long sEntryId = sId.getEntryId();
            Long tEntryId = id.getEntryId();
            Long tbillId = id.getBillId();
            // A row is kept only if its table id equals the target table and its target bill is in
            // the given set; the set is of Object, so Long bill ids match by equals.
            if (targetTableID.equals(tableId) && targetBillIDs.contains(tbillId)) {
                tFRowIDAndTargetRowID.put(sEntryId, tEntryId);
            }
        }

        return tFRowIDAndTargetRowID;
    }

    /**
     * 生成入库单
     */
    private void generatePurInBill(String toPurInBillRuleID, Map<String, String> param) {
        // The trace span is closed in finally. An error while closing is added as suppressed to
        // any error already in flight, and otherwise propagates.
        TraceSpan span = Tracer.create(this.getClass().getName(), "doInnderSettle");
        Throwable spanError = null;

        try {
            try {
                // Pushes with the entry-to-bill map as source rows and saves the targets; the
                // result reports exception, push failure and save failure separately.
                GenerateTargetResult genPurInAndSaveOpResult = BotpHelper.pushAndSaveTargetBill("pm_transferbill", ENTITY_PURINBILL, "billentry", toPurInBillRuleID, this.transferEntryIdAndBillIdMap, param);
                log.info("入库单下推并保存结果：" + genPurInAndSaveOpResult);
                if (genPurInAndSaveOpResult.isSuccess()) {
                    // Only target ids that saved successfully are collected, and they feed
                    // linking, submit and audit.
                    this.purInBillIds.addAll(genPurInAndSaveOpResult.getSaveSuccessTarIds());
                } else {
                    // On failure nothing is added to purInBillIds, so the later steps find no
                    // bills to process.
                    this.handleFailGenResult(genPurInAndSaveOpResult, this.transferEntryIdAndBillIdMap.values());
                }
            } catch (Exception e) {
                // A push exception is not rethrown; its stack trace is stored as the failure
                // detail on every transfer bill in the map.
                String errorMsg = Arrays.toString(e.getStackTrace());
                VMISettleRecordHelper.addExceptionMsg(this.settleRecordInfoMap, this.transferEntryIdAndBillIdMap.values(), errorMsg, VMISettleResultEnum.SETTLEFAIL);
            }
        } catch (Throwable t) {
            spanError = t;
            throw t;
        } finally {
            if (span != null) {
                if (spanError != null) {
                    try {
                        span.close();
                    } catch (Throwable closeError) {
                        spanError.addSuppressed(closeError);
                    }
                } else {
                    span.close();
                }
            }
        }

    }

    private VMISettleResult buildSettleResult(Map<Long, VMISettleRecordInfo> settleRecordInfoMap) {
        // A new result is built here, separate from the instance field, using the records' final
        // states.
        VMISettleResult result = new VMISettleResult();
        List<Long> settleFailId = new ArrayList<>(10);
        List<Long> successId = new ArrayList<>(10);
        List<Object> recordIds = new ArrayList<>(10);
        Map<Long, String> failIdAndErrorMsg = new HashMap<>(10);
        Map<String, String> failBillNoAndErrorMsg = new HashMap<>(10);
        boolean success = true;
        Iterator<Entry<Long, VMISettleRecordInfo>> recordIterator = settleRecordInfoMap.entrySet().iterator();

        while (recordIterator.hasNext()) {
            Entry<Long, VMISettleRecordInfo> entry = recordIterator.next();
            Long billId = entry.getKey();
            VMISettleRecordInfo recordInfo = entry.getValue();
            // Any record whose result is not the success value counts as failed, whether it failed
            // explicitly or was never promoted.
            if (!VMISettleResultEnum.SETTLESCUESS.getValue().equals(recordInfo.getSelttleResult())) {
                Map<Long, VMISettleRecordEntryInfo> entryInfos = recordInfo.getEntryInfos();
                if (!CommonUtils.isNull(entryInfos)) {
                    // The bill number shown for a failure is the source bill number of the
                    // record's first entry in the entry map's iteration order.
                    VMISettleRecordEntryInfo row = entryInfos.entrySet().iterator().next().getValue();
                    if (row != null) {
                        failBillNoAndErrorMsg.put(row.getSrcBillNumber(), recordInfo.getSettledetails());
                    }
                }

                // A single failed record makes the whole result unsuccessful.
                success = false;
                settleFailId.add(billId);
                failIdAndErrorMsg.put(billId, recordInfo.getSettledetails());
            } else {
                // Only successful records contribute their record ids to the result.
                recordIds.add(recordInfo.getId());
                successId.add(billId);
            }
        }

        result.setSuccess(success);
        result.setFailIds(settleFailId);
        result.setSuccessIds(successId);
        result.setSettleSuccessRecordIds(recordIds);
        result.setSettleFailMsgs(failIdAndErrorMsg);
        result.setSettleFailBillNoAndMsgs(failBillNoAndErrorMsg);
        return result;
    }

    /**
     * 1. 判断是否有配置结算模型
     * 2. 判断源单实体是否为空
     * 3. 判断各源单实体是否全部匹配到结算模型
     */
    private String checkSettleModel(Map<String, List<DynamicObject>> groupBySrcBillEntity, Map<String, VMISettleModelInfo> schemes) {
        // A null or empty model map means no models are configured at all.
        if (schemes != null && !schemes.isEmpty()) {
            List<String> modelEntityList = new ArrayList<>(schemes.keySet());
            List<String> srcEntityList = new ArrayList<>(groupBySrcBillEntity.keySet());
            // Bills without a source form are grouped under a null key, so any such bill blocks
            // the whole settlement.
            if (srcEntityList.contains(null)) {
                //物权转移单源单实体为空，无法进行结算，请调整后再试。
                return ResManager.loadKDString("物权转移单源单实体为空，无法进行结算，请调整后再试。", "VMIInnerDealService_3", "scmc-pm-vmi");
            } else {
                // What is left are source entities with no model. For example, sources [A, B] with
                // models [A] produce the message for "[B]".
                srcEntityList.removeAll(modelEntityList);
                if (srcEntityList.size() > 0) {
                    return String.format(ResManager.loadKDString("“%1$s”未找到匹配的结算模型。", "VMIInnerDealService_4", "scmc-pm-vmi"), srcEntityList);
                } else {
                    return null;
                }
            }
        } else {
            // Reached when the model map is null or empty.
            return ResManager.loadKDString("请配置VMI结算模型后再进行结算。", "VMIInnerDealService_2", "scmc-pm-vmi");
        }
    }

    /**
     * 周期结算 将转移单数量 置为 未结算部分
     * 手工结算 将转移单数量、价格信息 置为 界面传入的值
     * 非周期非手工（空）不作处理
     */
    private List<DynamicObject> beforeDoSettle(List<DynamicObject> settleBills, VMISettleTypeEnum settleType) {
        //周期结算：结算数量取 数量 减去 关联数量
        if (VMISettleTypeEnum.CYCLE == settleType) {
            // CYCLE settles only the quantity not yet linked downstream. For example, qty 100 with
            // joinqty 30 becomes 70, and baseqty and auxqty are reduced the same way.
            Iterator<DynamicObject> billIterator = settleBills.iterator();

            while (billIterator.hasNext()) {
                DynamicObject bill = billIterator.next();
                DynamicObjectCollection billEntrys = bill.getDynamicObjectCollection("billentry");

                for (int i = 0; i < billEntrys.size(); ++i) {
                    DynamicObject entry = billEntrys.get(i);
                    BigDecimal joinQty = entry.getBigDecimal("joinqty");
                    BigDecimal joinBaseQty = entry.getBigDecimal("joinbaseqty");
                    BigDecimal joinAuxQty = entry.getBigDecimal("joinauxqty");
                    BigDecimal qty = entry.getBigDecimal("qty");
                    BigDecimal baseQty = entry.getBigDecimal("baseqty");
                    BigDecimal auxQty = entry.getBigDecimal("auxqty");
                    entry.set("qty", qty.subtract(joinQty));
                    entry.set("baseqty", baseQty.subtract(joinBaseQty));
                    entry.set("auxqty", auxQty.subtract(joinAuxQty));
                }
            }
            return settleBills;
        } else {
            //手工结算：按界面传入的数量、价格信息覆盖分录字段
            if (VMISettleTypeEnum.MANUAL == settleType) {
                Map<String, String> param = this.settleParam.getParam();
                Map<Long, Map<String, BigDecimal>> entryIdAndQtyMap = this.getQtyMap(param);
                Iterator<DynamicObject> billIterator = settleBills.iterator();

                while (billIterator.hasNext()) {
                    DynamicObject bill = billIterator.next();
                    DynamicObjectCollection billEntrys = bill.getDynamicObjectCollection("billentry");

                    // Walks the entries from last to first, looking each one up by its primary key
                    // in the parsed entry info.
                    for (int i = billEntrys.size() - 1; i >= 0; --i) {
                        DynamicObject entry = billEntrys.get(i);
                        Long entryPkValue = (Long) entry.getPkValue();
                        Map<String, BigDecimal> qtyMap = entryIdAndQtyMap.get(entryPkValue);
                        Iterator<Entry<String, BigDecimal>> qtyIterator = qtyMap.entrySet().iterator();

                        while (qtyIterator.hasNext()) {
                            Entry<String, BigDecimal> mapEntry = qtyIterator.next();
                            String fieldKey = mapEntry.getKey();
                            BigDecimal qtyValue = mapEntry.getValue();
                            // Every key from fieldList is written, and a value the parser didn't
                            // give as Integer or BigDecimal is written as null.
                            entry.set(fieldKey, qtyValue);
                        }
                    }
                }

                // Stores back the same map instance that was read.
                this.settleParam.setParam(param);
            }

            return settleBills;
        }
    }

    /**
     * 获取手工结算时，前端编辑的数量
     */
    private Map<Long, Map<String, BigDecimal>> getQtyMap(Map<String, String> param) {
        String entryinfoString = param.get("entryinfo");
        // JSON object keys come back as strings, which is why each key is parsed into a Long
        // below.
        Map<Long, Object> entryInfoMap = (Map) SerializationUtils.fromJsonString(entryinfoString, HashMap.class);
        Map<Long, Map<String, BigDecimal>> currentySettleQty = new HashMap<>(10);
        Iterator<Entry<Long, Object>> entryInfoIterator = entryInfoMap.entrySet().iterator();

        while (entryInfoIterator.hasNext()) {
            Entry<Long, Object> entryInfo = entryInfoIterator.next();
            Map<String, Object> map = (Map) entryInfo.getValue();
            Map<String, BigDecimal> qtyMap = new HashMap<>(10);
            // For example, the key "1001" becomes 1001L.
            Long entryId = Long.parseLong(String.valueOf(entryInfo.getKey()));
            Iterator<String> fieldIterator = fieldList.iterator();

            while (fieldIterator.hasNext()) {
                String qtyFieldKey = fieldIterator.next();
                Object obj = map.get(qtyFieldKey);
                BigDecimal value = null;
                // Only Integer and BigDecimal values are converted; any other type, such as Long
                // or Double, leaves the value null.
                if (obj instanceof Integer) {
                    value = new BigDecimal((Integer) obj);
                } else if (obj instanceof BigDecimal) {
                    value = (BigDecimal) obj;
                }

                // Every field in fieldList gets an entry, even when it is missing from the JSON,
                // so callers always see all six keys.
                qtyMap.put(qtyFieldKey, value);
            }

            currentySettleQty.put(entryId, qtyMap);
        }

        return currentySettleQty;
    }

    /**
     * 结算转移单分录和单据的关系
     */
    protected Map<Long, Long> getSettleTransferEntryIdAndBillIdMap(List<DynamicObject> settleBills) {
        // Bills without entries add nothing, so they take no part in the push or in tracking.
        Map<Long, Long> transferEntryIdAndBillIdMap = new HashMap<>();
        Iterator<DynamicObject> billIterator = settleBills.iterator();

        while (billIterator.hasNext()) {
            DynamicObject bill = billIterator.next();
            Long billId = (Long) bill.getPkValue();
            DynamicObjectCollection billentry = (DynamicObjectCollection) bill.get("billentry");
            // An entry id that appears twice keeps the bill id of the later bill.
            if (billentry != null && billentry.size() > 0) {
                for (int i = 0; i < billentry.size(); ++i) {
                    Long billEntryId = (Long) billentry.get(i).getPkValue();
                    transferEntryIdAndBillIdMap.put(billEntryId, billId);
                }
            }
        }

        return transferEntryIdAndBillIdMap;
    }

    /**
     * 获取转移单源单实体对应的结算模型
     */
    protected Map<String, VMISettleModelInfo> getSettleModelFromSettleBills(List<DynamicObject> settleBills) {
        HashSet<String> srcEntitys = new HashSet<>();
        Iterator<DynamicObject> billIterator = settleBills.iterator();

        while (billIterator.hasNext()) {
            DynamicObject bill = billIterator.next();
            // Bills without a source form are skipped here and reported later by checkSettleModel
            // under the null group.
            DynamicObject srcEntityDymObj = bill.getDynamicObject("srcbillform");
            // 源单实体为空的单据由结算模型校验报错
            if (srcEntityDymObj == null) {
                continue;
            }
            // The source form's primary key is a string entity number, and the set keeps one copy
            // of each.
            String srcEntityDymObjPkValue = (String) srcEntityDymObj.getPkValue();
            srcEntitys.add(srcEntityDymObjPkValue);
        }

        ArrayList<String> list = new ArrayList<>(srcEntitys);
        // The returned map is keyed by source entity, which is what checkSettleModel compares
        // against the groups.
        Map<String, VMISettleModelInfo> vmiSettleModelInfos = VMISettleModelHelper.getVMISettleModelInfoMap(list);
        return vmiSettleModelInfos;
    }

    /**
     * 将转移单按照源单实体（元数据ID）分组
     */
    private Map<String, List<DynamicObject>> groupBySrcEntity(List<DynamicObject> settleBills) {
        Map<String, List<DynamicObject>> map = new HashMap<>(10);
        Iterator<DynamicObject> billIterator = settleBills.iterator();

        while (billIterator.hasNext()) {
            DynamicObject bill = billIterator.next();
            DynamicObject srcBillEntityDym = (DynamicObject) bill.get("srcbillform");
            // A missing source form goes into a group under a null key, which HashMap allows.
            String srcBillEntity = srcBillEntityDym == null ? null : (String) srcBillEntityDym.getPkValue();
            // The bill is added to its entity's list, which is created the first time that entity
            // is seen.
            List<DynamicObject> oneSrcEntitySettleBills = map.get(srcBillEntity);
            if (oneSrcEntitySettleBills == null) {
                oneSrcEntitySettleBills = new ArrayList<>(10);
            }

            oneSrcEntitySettleBills.add(bill);
            map.put(srcBillEntity, oneSrcEntitySettleBills);
        }

        return map;
    }

    /**
     * 处理下推/保存 结果失败的情况
     */
    private void handleFailGenResult(GenerateTargetResult genAndSaveOpResult, Collection<Long> transferBillIds) {
        // Copied into a set because the entry map's values repeat a bill id once per entry, so
        // each bill is updated only once.
        transferBillIds = new HashSet<>(transferBillIds);
        // Checks in priority order: an exception message first, then a push failure, and only then
        // save failures.
        if (!CommonUtils.isNull(genAndSaveOpResult.getExceptionMsg())) {
            this.addExceptionMsg(genAndSaveOpResult, transferBillIds);
        } else if (!genAndSaveOpResult.isPushSrcSuccess()) {
            this.buildPushErrorInfo2Record(genAndSaveOpResult);
        } else {
            this.buildSaveErrorInfo2Record(transferBillIds, genAndSaveOpResult);
        }

    }

    private void addExceptionMsg(GenerateTargetResult genAndSaveOpResult, Collection<Long> tranferBillIds) {
        // A null message is treated as empty.
        String exceptionMsg = genAndSaveOpResult.getExceptionMsg() == null ? "" : genAndSaveOpResult.getExceptionMsg();
        Iterator<Long> billIdIterator = tranferBillIds.iterator();

        while (billIdIterator.hasNext()) {
            Long transferBillId = billIdIterator.next();
            VMISettleRecordInfo recordInfo = this.settleRecordInfoMap.get(transferBillId);
            // Every bill passed in gets the same exception text and is marked failed.
            recordInfo.addSettledetails(recordInfo.getSettledetails() + exceptionMsg);
            recordInfo.setSettleSuccess(false);
        }

    }

    /**
     * 拼装保存失败的 单据信息到 记录中
     */
    private void buildSaveErrorInfo2Record(Collection<Long> tranferBillIds, GenerateTargetResult genOpResult) {
        Map<Long, String> saveFailMsgMap = genOpResult.getSaveFailMsgMap();
        // All save-failure messages are joined into one string and applied to every bill. For
        // example, failures {1: "x", 2: "y"} give "[x, y]" on each record.
        String msg = Arrays.toString(saveFailMsgMap.values().toArray());
        Iterator<Long> billIdIterator = tranferBillIds.iterator();

        while (billIdIterator.hasNext()) {
            Long transferBillId = billIdIterator.next();
            VMISettleRecordInfo recordInfo = this.settleRecordInfoMap.get(transferBillId);
            // Uses the same combined message for every bill, including bills whose targets saved.
            recordInfo.addSettledetails(recordInfo.getSettledetails() + msg);
            recordInfo.setSettleSuccess(false);
        }

    }

    /**
     * 将下推错误信息 放置到单据记录中，由外部进行统一保存
     */
    private void buildPushErrorInfo2Record(GenerateTargetResult genOpResult) {
        // Push failures are keyed by id and looked up directly in the record map, whose keys are
        // transfer bill ids, so only the reported bills are marked failed.
        Map<Long, VMISettleRecordInfo> settleRecordInfoMap = this.settleRecordInfoMap;
        Map<Long, String> pushFailMsgMap = genOpResult.getPushFailMsgMap();
        Iterator<Entry<Long, String>> failIterator = pushFailMsgMap.entrySet().iterator();

        while (failIterator.hasNext()) {
            Entry<Long, String> entry = failIterator.next();
            VMISettleRecordInfo vmiSettleRecordInfo = settleRecordInfoMap.get(entry.getKey());
            // The existing details are prefixed before the push message is added.
            String msg = vmiSettleRecordInfo.getSettledetails() + entry.getValue();
            vmiSettleRecordInfo.addSettledetails(msg);
            vmiSettleRecordInfo.setSettleSuccess(false);
        }

    }

    //*************************************** 添加记录 ***************************************** //
    private Map<Long, VMISettleRecordInfo> addPurInBillInfo(Map<Long, Long> transferEntryIdAndBillIdMap, Map<Long, Long> TFRowIDAndPInRowID) {
        // Queries only the purchase-in entries that were tracked from this run's transfer rows.
        QFilter purInQfilter = new QFilter("billentry.id", "in", TFRowIDAndPInRowID.values().toArray(new Long[TFRowIDAndPInRowID.size()]));
        // One of the field-list elements holds two names separated by a comma, so the join yields
        // seven select fields.
        DynamicObjectCollection purInCollection = QueryServiceHelper.query(ENTITY_PURINBILL, String.join(",", getPurInBillField()), new QFilter[]{purInQfilter});
        Map<Long, VMIRecordPurInInfo> purInEntryIdAndPurInInfoMap = new HashMap<>();
        Iterator<DynamicObject> purInIterator = purInCollection.iterator();

        while (purInIterator.hasNext()) {
            DynamicObject entry = purInIterator.next();
            Long purInBillId = (Long) entry.get("id");
            String purInBillno = (String) entry.get("billno");
            // The query returns one row per purchase-in entry, so the map is keyed by entry id.
            Long purInBillEntryId = (Long) entry.get("billentry.id");
            Integer purInBillEntrySeq = (Integer) entry.get("billentry.seq");
            String purInBillStatus = entry.getString("billstatus");
            VMIRecordPurInInfo purInInfo = new VMIRecordPurInInfo(ENTITY_PURINBILL, purInBillId, purInBillno, purInBillEntryId, purInBillEntrySeq, purInBillStatus);
            purInEntryIdAndPurInInfoMap.put(purInBillEntryId, purInInfo);
        }

        // The query rows are cleared once their data has been copied into the map.
        purInCollection.clear();
        Iterator<Entry<Long, Long>> rowIterator = TFRowIDAndPInRowID.entrySet().iterator();

        // For each tracked transfer row, finds its bill's record through the entry map and walks
        // all of that record's entries. Walking the same record again for another row of that bill
        // writes the same values.
        while (rowIterator.hasNext()) {
            Entry<Long, Long> entry = rowIterator.next();
            Long tFRowId = entry.getKey();
            Long tFId = transferEntryIdAndBillIdMap.get(tFRowId);
            VMISettleRecordInfo recordInfo = this.settleRecordInfoMap.get(tFId);
            Map<Long, VMISettleRecordEntryInfo> entryInfos = recordInfo.getEntryInfos();
            Iterator<Entry<Long, VMISettleRecordEntryInfo>> recordEntryIterator = entryInfos.entrySet().iterator();

            while (recordEntryIterator.hasNext()) {
                Entry<Long, VMISettleRecordEntryInfo> recordOneEntry = recordEntryIterator.next();
                Long tfRowId = recordOneEntry.getKey();
                Long purInRowId = TFRowIDAndPInRowID.get(tfRowId);
                VMIRecordPurInInfo vmiRecordPurInInfo = purInEntryIdAndPurInInfoMap.get(purInRowId);
                // Record entries with no tracked purchase-in row are left untouched, and
                // updateRecordStatusBySettle will later treat them as failed.
                if (vmiRecordPurInInfo == null) {
                    continue;
                }
                VMISettleRecordEntryInfo entryInfo = recordOneEntry.getValue();
                entryInfo.setPurInBillId(vmiRecordPurInInfo.getPurInBillId());
                entryInfo.setPurInBillEntryId(vmiRecordPurInInfo.getPurInBillEntryId());
                entryInfo.setPurInBillEntity(vmiRecordPurInInfo.getPurInBillEntity());
                entryInfo.setPurInBillNumber(vmiRecordPurInInfo.getPurInBillNumber());
                entryInfo.setPurInBillEntrySeq(vmiRecordPurInInfo.getPurInBillEntrySeq());
                entryInfo.setPurInBillStatus(vmiRecordPurInInfo.getPurInBillStatus());
            }
        }

        return this.settleRecordInfoMap;
    }

    /**
     * Field names selected for purchase-in entries when linking them to records.
     */
    protected static List<String> getPurInBillField() {
        List<String> list = new ArrayList<>(16);
        // The sixth string holds two fields, so the list has six elements but names seven fields.
        Collections.addAll(list, "billno", "id", "billstatus", "billentry.seq", "billentry.id", "billentry.srcbillentryid,billentry.material.masterid");
        return list;
    }

    //*************************************** 数据删除 ***************************************** //

    public static OperationResult innerDealSettleReverse(Map<String, List<Long>> innerDealRecordIds) {
        VMIInnerDealService service = new VMIInnerDealService(innerDealRecordIds);
        return service.doReverseSettle(innerDealRecordIds);
    }

    /**
     * Sets only the lot map; none of the settlement fields are filled on this path.
     */
    private VMIInnerDealService(Map<String, List<Long>> innerDealRecordIds) {
        this.innerDealRecordIds = innerDealRecordIds;
    }

    /**
     * 反结算 内部交易
     * - 按结算批号，对结算生成的采购入库单执行反审核、删除，成功后删除结算记录
     */
    private OperationResult doReverseSettle(Map<String, List<Long>> innerDealRecordIds) {
        // Collects the merged outcome across all lots processed.
        OperationResult result = new OperationResult();
        TraceSpan span = Tracer.create(this.getClass().getName(), "doInnerSettleReverse");
        Throwable spanError = null;

        OperationResult reverseResult;
        try {
            // Unions the record ids of every lot into a single query filter.
            HashSet<Long> recordIds = new HashSet<>(10);
            innerDealRecordIds.forEach((k, v) -> {
                recordIds.addAll(v);
            });
            QFilter settleNofilter = new QFilter("id", "in", recordIds);
            // Returns one row per record entry, carrying the lot number and the linked purchase-in
            // bill id and entity.
            DynamicObjectCollection records = QueryServiceHelper.query(this.getClass().getName(), "pm_vmisettlerecord",
                    "settlelotno,settletype,id,billentry.purinbillid,billentry.purinbillnumber,billentry.purinbillentity "
                            + ",billentry.srcbillnumber srcbillnumber,billentry.srcbillid srcbillid", new QFilter[]{settleNofilter}, (String) null);
            //组装出实体下对应单据id，便于后续删除
            Map<String, Map<String, HashSet<Long>>> param = this.buildParamBySettleLotNo(records);
            log.info("反结算 拼装批号与结算虚单关系为：" + param);
            log.info("VMI反结算的param ".concat(String.valueOf(param.size())));

            try {
                Iterator<Entry<String, Map<String, HashSet<Long>>>> lotIterator = param.entrySet().iterator();

                while (lotIterator.hasNext()) {
                    Entry<String, Map<String, HashSet<Long>>> oneSettleLot = lotIterator.next();
                    String settleLotNo = oneSettleLot.getKey();
                    // The record ids come from the caller's map for this lot, not from the query
                    // rows.
                    List<Long> recordIDs = innerDealRecordIds.get(settleLotNo);
                    Map<String, HashSet<Long>> settleBills = oneSettleLot.getValue();
                    OperationResult opResult = this.excuteSettleReverse(settleBills, recordIDs, settleLotNo, OperateHelper.getOperateOption());
                    OperateHelper.merageOpR(result, opResult);
                    // Records are deleted only for lots whose purchase-in bills were unaudited and
                    // deleted successfully; a failed lot keeps its records.
                    if (opResult.isSuccess()) {
                        this.deleteRecord(recordIDs);
                    }
                }

                // The message depends on the merged result, so one failed lot makes the whole
                // reversal report failure.
                result.setMessage(result.isSuccess() ? ResManager.loadKDString("反结算成功。", "VMIInnerDealService_5", "scmc-pm-vmi") : ResManager.loadKDString("反结算失败。", "VMIInnerDealService_6", "scmc-pm-vmi"));
                reverseResult = result;
            } catch (Exception e) {
                // Logs the exception and rethrows it, so no records are deleted for lots that were
                // not yet processed.
                log.error(e.fillInStackTrace());
                throw e;
            }
        } catch (Throwable t) {
            spanError = t;
            throw t;
        } finally {
            if (span != null) {
                if (spanError != null) {
                    try {
                        span.close();
                    } catch (Throwable closeError) {
                        spanError.addSuppressed(closeError);
                    }
                } else {
                    span.close();
                }
            }

        }

        return reverseResult;
    }

    /**
     * 按照结算批号拼装 结算虚单实体与虚单ID 的信息
     */
    private Map<String, Map<String, HashSet<Long>>> buildParamBySettleLotNo(DynamicObjectCollection records) {
        Map<String, Map<String, HashSet<Long>>> param = new HashMap<>(16);
        for (DynamicObject record : records) {
            String settlelotno = record.getString("settlelotno");
            // Rows with a blank lot number are skipped.
            if (kd.bos.dataentity.utils.StringUtils.isNotBlank(settlelotno)) {
                Map<String, HashSet<Long>> map = param.get(settlelotno);
                if (map == null) {
                    map = new HashMap<>(16);
                }
                // For example, rows of lot L1 with purchase-in ids 5, 5 and 6 give {L1:
                // {im_purinbill: {5, 6}}}.
                Long purinbillid = record.getLong("billentry.purinbillid");
                String purInBillentity = record.getString("billentry.purinbillentity");
                HashSet<Long> purinbillids = map.get(purInBillentity);
                if (purinbillids == null) {
                    purinbillids = new HashSet<>(16);
                }
                purinbillids.add(purinbillid);
                map.put(purInBillentity, purinbillids);
                param.put(settlelotno, map);
            }
        }
        return param;
    }

    private void deleteRecord(List<Long> recordIDs) {
        // Deletes the settlement records directly by id.
        DeleteServiceHelper.delete("pm_vmisettlerecord", new QFilter[]{new QFilter("id", "in", recordIDs.toArray())});
    }

    private OperationResult excuteSettleReverse(Map<String, HashSet<Long>> settleBills, List<Long> recordIDs, String settleLotNo, OperateOption option) {
        TraceSpan span = Tracer.create(this.getClass().getName(), "doSettleReverseInnerDeal");
        Throwable spanError = null;

        OperationResult result;
        try {
            OperationResult opR = new OperationResult();

            try {
                //删除虚单，先执行虚单反审核后删除
                HashSet<Long> billIds = settleBills.get(ENTITY_PURINBILL);
                OperationResult unaduitopR;
                // A lot with no linked purchase-in bills fails with an error naming the lot.
                if (CommonUtils.isNull(billIds)) {
                    log.info("VMI反结算 当前批号虚单内容有误。");
                    opR.setSuccess(false);
                    OperateErrorInfo errorInfo = new OperateErrorInfo();
                    errorInfo.setTitle(ResManager.loadKDString("反结算失败。", "VMIInnerDealService_6", "scmc-pm-vmi"));
                    //结算批号“%1$s”反结算失败,VMI反结算当前批号虚单内容有误 。
                    String msg = String.format(ResManager.loadKDString("结算批号“%1$s”反结算失败,VMI反结算当前批号虚单内容有误 。", "VMIInnerDealService_14", "scmc-pm-vmi"), settleLotNo);
                    errorInfo.setMessage(msg);
                    errorInfo.setLevel(ErrorLevel.Error);
                    opR.addErrorInfo(errorInfo);
                    unaduitopR = opR;
                    return this.buildOpResultByVirBillOpR(unaduitopR, settleLotNo, recordIDs);
                }

                // Bills are unaudited before deletion, and the method stops at the first step that
                // fails, so a failed unaudit leaves the bills untouched.
                unaduitopR = OperationServiceHelper.executeOperate("unaudit", ENTITY_PURINBILL, billIds.toArray(), option);
                if (!unaduitopR.isSuccess()) {
                    result = this.buildOpResultByVirBillOpR(unaduitopR, settleLotNo, recordIDs);
                    return result;
                }

                // Runs only after unaudit has succeeded for the whole batch.
                OperationResult deleteopR = OperationServiceHelper.executeOperate("delete", ENTITY_PURINBILL, billIds.toArray(), option);
                if (!deleteopR.isSuccess()) {
                    result = this.buildOpResultByVirBillOpR(deleteopR, settleLotNo, recordIDs);
                    return result;
                }

                // When both steps pass, the fresh opR is turned into the lot result, carrying the
                // record ids as success ids.
                result = this.buildOpResultByVirBillOpR(opR, settleLotNo, recordIDs);
            } catch (Exception e) {
                log.error(e);
                throw e;
            }
        } catch (Throwable t) {
            spanError = t;
            throw t;
        } finally {
            if (span != null) {
                if (spanError != null) {
                    try {
                        span.close();
                    } catch (Throwable closeError) {
                        spanError.addSuppressed(closeError);
                    }
                } else {
                    span.close();
                }
            }

        }

        return result;
    }

    private OperationResult buildOpResultByVirBillOpR(OperationResult virBillOpR, String settleLotNo, List<Long> recordIDs) {
        OperationResult result = new OperationResult();
        // A null input gives a new result with nothing set on it.
        if (virBillOpR == null) {
            return result;
        } else {
            result.setSuccess(virBillOpR.isSuccess());
            String msg;
            if (!virBillOpR.isSuccess()) {
                StringBuilder sb = new StringBuilder();
                List<IOperateInfo> allErrorOrValidateInfo = virBillOpR.getAllErrorOrValidateInfo();
                allErrorOrValidateInfo.forEach((errorInfo1) -> {
                    sb.append(errorInfo1.getMessage());
                });
                // Joined error messages are cut to 1000 characters before being placed in the
                // message for the lot.
                String errorMsg = sb.length() > 1000 ? sb.substring(0, 1000) : sb.toString();
                OperateErrorInfo errorInfo = new OperateErrorInfo();
                errorInfo.setTitle(ResManager.loadKDString("反结算失败。", "VMIInnerDealService_6", "scmc-pm-vmi"));
                msg = String.format(ResManager.loadKDString("结算批号“%1$s”反结算失败：%2$s。", "VMIInnerDealService_15", "scmc-pm-vmi"), settleLotNo, errorMsg);
                errorInfo.setMessage(msg);
                errorInfo.setLevel(ErrorLevel.Error);
                result.setSuccess(false);
                result.addErrorInfo(errorInfo);
                return result;
            } else {
                // On success the record ids, not the purchase-in ids, are reported as success ids,
                // and the caller deletes them.
                result.getSuccessPkIds().addAll(recordIDs);
                return result;
            }
        }
    }

    public static OperationResult innerDealSettleRetry(Map<String, List<Long>> innerDealRecordIds) {
        OperationResult result = new OperationResult();
        // Null or empty input returns a new result with nothing set on it.
        if (innerDealRecordIds != null && !innerDealRecordIds.isEmpty()) {
            List<Long> allRecordIds = new ArrayList<>(10);
            innerDealRecordIds.values().forEach((recordids) -> {
                allRecordIds.addAll(recordids);
            });
            // The bill count is the total number of record ids across all lots.
            result.setBillCount(allRecordIds.size());
            Set<String> lotNos = innerDealRecordIds.keySet();
            List<OperateErrorInfo> allErrorInfo = result.getAllErrorInfo();
            // Adds one error per lot, because internal-deal records can't be retried.
            lotNos.forEach((lotNo) -> {
                OperateErrorInfo errorInfo = new OperateErrorInfo();
                errorInfo.setTitle(ResManager.loadKDString("重试结算失败。", "VMIInnerDealService_16", "scmc-pm-vmi"));
                //结算批号“%1$s”重试结算失败，内部交易单据暂不支持重试结算。
                String msg = String.format(ResManager.loadKDString("结算批号“%1$s”重试结算失败，内部交易单据暂不支持重试结算。", "VMIInnerDealService_17", "scmc-pm-vmi"), lotNo);
                errorInfo.setMessage(msg);
                errorInfo.setLevel(ErrorLevel.Error);
                allErrorInfo.add(errorInfo);
            });
            // Any non-empty request is reported as failed, and no settlement is attempted.
            result.setSuccess(false);
            result.setAllErrorInfo(allErrorInfo);
            return result;
        } else {
            return result;
        }
    }
}
