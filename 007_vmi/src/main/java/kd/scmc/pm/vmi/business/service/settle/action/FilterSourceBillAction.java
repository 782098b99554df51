/*
 * Narrows the VMI settlement batch held in the shared context before settlement runs. doAction
 * reads the transfer bills and the entry-id-to-bill-id map from the context, resolves the BOTP
 * table ids of the purchase-in and inventory entities' billentry tables, drops bills in two
 * passes, then writes the narrowed list and map back. The first pass, skipped for real-time
 * settlement, traces entries of bills not flagged isintertransaction to downstream rows of those
 * two entities. It drops a source bill when any of its downstream bills is left after removing
 * those with billstatus "C". The second pass drops bills with a null or zero entry price, and each
 * dropped bill's record in settleRecordInfoMap is marked WARNNING with a reason.
 */
package kd.scmc.pm.vmi.business.service.settle.action;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.pm.utils.CommonUtils;
import kd.scmc.pm.vmi.business.helper.OperateHelper;
import kd.scmc.pm.vmi.business.helper.VMISettleLogHelper;
import kd.scmc.pm.vmi.business.pojo.VMISettleRecordInfo;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleContext;
import kd.scmc.pm.vmi.common.enums.VMISettleResultEnum;
import kd.scmc.pm.vmi.common.enums.VMISettleTypeEnum;

/**
 * 过滤源单数据的行为实现
 * (1)先过滤出有源单下游生成的采购入库单或者库存调整单行上的下游单号，并且单据的状态为未结算状态 (过滤掉结算未处理成功的单据)
 * (2)物权转移单存在分录单价或含税单价为空或为0的，不再允许进行结算。
 */
public class FilterSourceBillAction extends AbstractVMISettleAction {
    private static final Log log=LogFactory.getLog(FilterSourceBillAction.class);
    /**
     * Used with compareTo rather than equals, so a price stored as 0.00 still counts as zero.
     */
    private final BigDecimal ZERO = BigDecimal.ZERO;

    /**
     * Working list of transfer bills taken from the context; the price pass removes bills from it
     * and doAction writes it back.
     */
    List<DynamicObject> transferBills;
    /**
     * Keyed by transfer-bill entry id with the owning bill id as value, so several entries can map
     * to one bill and removing a bill id from values() drops all of its entries.
     */
    Map<Long, Long> transferEntryIdAndBillIdMap;

    public FilterSourceBillAction(VMISettleContext context, Map<Long, VMISettleRecordInfo> settleRecordInfoMap) {
        super();
        this.settleContext = context;
        this.settleRecordInfoMap = settleRecordInfoMap;
    }

    /**
     * 过滤源单数据的行为实现
     * 入参：物权转移单id，物权转移单entryId ,VMI内部交易 子分录等
     * 根据当前从外部传过来的物权转移单ID，查询下游结算单情况，过滤出失败的结算单，从传递的id里面把这些失败的结算单去掉。
     */
    @Override
    public void doAction() {
        log.info("过滤源单信息开始 开始"+settleContext);
        log.info("过滤源单信息开始 开始："+settleRecordInfoMap);
        // Both are read before the guard; when CommonUtils.isNull reports either one, the method
        // returns before the step log is opened, so no begin or end entry is written and the
        // context is left as it was.
        transferBills = settleContext.getTransferBill();
        transferEntryIdAndBillIdMap = settleContext.getTransferEntryIdAndBillIdMap();

        if (CommonUtils.isNull(transferBills) || CommonUtils.isNull(transferEntryIdAndBillIdMap)) {
            return;
        }
        // 日志准备
        VMISettleLogHelper.addStepBegin(settleLogInfo,
            String.format(ResManager.loadKDString("%1$s 结算单据进行过滤，排除掉不可以结算的单据", "FilterSourceBillAction_3",
                "scmc-pm-vmi", new Object[] {}), settleContext.getSettleModelInfo().getVMISettleSrcBillEntity()),
            new Date());
        // 过滤掉不能结算的单据
        try (TraceSpan span = Tracer.create("FilterSourceBillAction.doAction", "doAction")) {
            // Must run first: getOneEntitySettleFailTransferBillID reads the two table ids this
            // stores in the context to tell downstream rows apart.
            addBOTPTbaleId(settleContext);
            filterHasSettleFailBill();
            filterHasQtyAndAmountInfo();
        }
        // 将过滤的结果存储到全局上下文中对象中
        settleContext.setTransferBill(transferBills);
        // Writing back after the try block means later actions see only the bills and entries that
        // survived both passes.
        settleContext.setTransferEntryIdAndBillIdMap(transferEntryIdAndBillIdMap);
        log.info("过滤源单信息开始 结束"+settleContext);
        log.info("过滤源单信息开始 结束："+settleRecordInfoMap);

        VMISettleLogHelper.addStepEnd(settleLogInfo, new Date());
    }

    /**
     * 过滤掉结算失败的单据  下游结算型单据
     * 未结算成功的单子不能再重复结算。
     */
    private void filterHasSettleFailBill() {
        // 当前结算单类型
        VMISettleTypeEnum settleType = settleContext.getSettleType();
        // 实时结算不过滤结算失败的单据
        if (VMISettleTypeEnum.REALTIME == settleType) {
            // Real-time runs skip the downstream lookup entirely, so only the price check applies
            // to them.
            return;
        }

        // 存储结算失败的源单ID集合
        List<Long> settleFailBillIdList = new ArrayList<Long>(10);

        // 加载下游单据行
        List<BFRow> bfRows = BFTrackerServiceHelper.loadTargetRowIds("pm_transferbill", "billentry",
            transferEntryIdAndBillIdMap.values().toArray(new Long[] {}),
            transferEntryIdAndBillIdMap.keySet().toArray(new Long[] {}), OperateHelper.getBFTrackerOperateOption());
        // The tracker is given bill ids from values() and entry ids from keySet(); an empty result
        // means nothing downstream exists, so no bill is dropped by this pass.
        if (CommonUtils.isNull(bfRows)) {
            log.info("下游虚单内容为空。");
            return;
        }
        settleFailBillIdList.addAll(checkIsNotInnerDealSettle(bfRows));

        log.info("全部 查询结算失败的物权转移单ID ："+settleFailBillIdList);
        if (settleFailBillIdList == null || settleFailBillIdList.isEmpty() ) {
            return;
        }
        String msg = ResManager.loadKDString("存在失败的结算单据，请重试修复后再进行结算。", "FilterSourceBillAction_1", "scmc-pm-vmi",
            new Object[] {});
        // 存在失败的单据。同时更改结算结果为警告
        for (Long hasFailTarTFBillId : settleFailBillIdList) {
            // Each failed id is a source bill id taken from a BFRow and is used to look up its
            // record; the result becomes WARNNING rather than a hard failure.
            VMISettleRecordInfo recordInfo = settleRecordInfoMap.get(hasFailTarTFBillId);
            recordInfo.setSelttleResult(VMISettleResultEnum.WARNNING);
            recordInfo.setSettledetails(msg); // 赋值结算失败原因
        }
        // Iterates the list held by the context and removes bills whose primary key is among the
        // failed ids.
        List<DynamicObject> transferBills = settleContext.getTransferBill();
        Iterator<DynamicObject> iterator = transferBills.iterator();
        while (iterator.hasNext()) {
            Long transferBillId = (Long)iterator.next().getPkValue();
            // 将失败结算的单据过滤出去
            if (settleFailBillIdList.contains(transferBillId)) {
                iterator.remove();
            }
        }
        // Example: map {101=1, 102=1, 201=2} with bill 1 failed leaves {201=2}, so later actions
        // no longer see any of bill 1's entries.
        transferEntryIdAndBillIdMap.values().removeAll(settleFailBillIdList);
    }

    /**
     * 不是内部交易生成的采购入库单和库存调整单
     * 
     * @param dirtTargetBills：下游单据行信息
     * @return 结算失败的物权转移单ID集合
     */
    private HashSet<Long> checkIsNotInnerDealSettle(List<BFRow> dirtTargetBills) {

        // 获取不是内部交易的分录信息
        List<Long> isNotinnerDealBillEntryIds = getBillEntryIds(transferBills, false);

        // 先按源单分录ID过滤下游单据行
        List<BFRow> currentEntryBFRow = filterByTransferEntryID(dirtTargetBills, isNotinnerDealBillEntryIds);
        // Checks purchase-in targets, then inventory targets, each against its own table id, and
        // merges the source bill ids; the set keeps a bill once even if both kinds fail.
        HashSet<Long> failBillID = getOneEntitySettleFailTransferBillID(currentEntryBFRow,
            settleContext.getPurInEntity(), settleContext.getPurInBillTableId(), isNotinnerDealBillEntryIds);
        failBillID.addAll(getOneEntitySettleFailTransferBillID(currentEntryBFRow, settleContext.getInvInEntity(),
            settleContext.getInvBillTableId(), isNotinnerDealBillEntryIds));
        return failBillID;
    }

    /**
     * 只保留源单分录Id在给定集合中的下游单据行。
     * 
     * @param dirtTargetBills :下游单据行信息
     * @param transferBillEntryIdList : 物权转移单分录ID集合
     * @return 过滤后的下游单据行
     */
    private List<BFRow> filterByTransferEntryID(List<BFRow> dirtTargetBills, List<Long> transferBillEntryIdList) {
        List<BFRow> result = new ArrayList<>(10);
        for (BFRow bfRow : dirtTargetBills) {
            BFRowId sId = bfRow.getSId();
            Long entryId = sId.getEntryId();
            // Matching uses List.contains, a linear scan per row; rows from inter-transaction
            // bills drop out here because their entry ids were never collected.
            if (transferBillEntryIdList.contains(entryId)) {
                result.add(bfRow);
            }
        }
        return result;
    }

    /**
     * 获取某一下游单据类型中未结算成功的单据对应的物权转移单ID。
     */
    private HashSet<Long> getOneEntitySettleFailTransferBillID(List<BFRow> purInBFRow, String entity, Long tableId,
        List<Long> entryIds) {

        HashSet<Long> failIdList = new HashSet<>(10);
        // Empty input returns an empty set without querying.
        if (purInBFRow == null || purInBFRow.isEmpty()) {
            return new HashSet<>(10);
        }

        // 过滤掉已经结算的单据，因为已结算的不用纠结其未结算时产生的sourcebill了。
        HashSet<Long> tarBillIDSet = new HashSet<>(10);
        for (BFRow bfRow : purInBFRow) {
            Long entryId = bfRow.getSId().getEntryId();
            BFRowId tid = bfRow.getId();
            Long tTableId = tid.getTableId();
            // The table-id check keeps only rows whose target is this entity's billentry table,
            // which splits purchase-in and inventory rows between the two calls.
            if (entryIds.contains(entryId) && tTableId.equals(tableId)) {
                // sid是源单，id是下游单据
                tarBillIDSet.add(bfRow.getId().getBillId());
            }
        }
        // Loads only id and billstatus of the candidate downstream bills.
        DynamicObjectCollection targetBillCol =
            QueryServiceHelper.query(entity, "id,billstatus", new QFilter[] {new QFilter("id", "in", tarBillIDSet)});

        if (targetBillCol != null && !targetBillCol.isEmpty()) {
            for (DynamicObject bill : targetBillCol) {
                String billstatus = bill.getString("billstatus");
                // 若是单据已经被结算。则表示：单据不必考虑之前 是否存在下游单据结算失败的情况了
                if ("C".equals(billstatus)) {
                    // Removing targets with status "C" leaves every other candidate, including any
                    // the query did not return.
                    tarBillIDSet.remove(bill.getLong("id"));
                }
            }

            if (tarBillIDSet.isEmpty()) {
                return new HashSet<Long>(10);
            }
        } else {
            // If the query returns nothing, no source bill is reported even though candidates
            // existed.
            return new HashSet<Long>(10);
        }

        // 收集未结算成功的下游单据对应的源单ID。
        for (BFRow bfRow : purInBFRow) {
            BFRowId id = bfRow.getId();
            BFRowId sId = bfRow.getSId();
            Long billId = id.getBillId();
            Long sIdBillId = sId.getBillId();
            if (tarBillIDSet.contains(billId)) {
                failIdList.add(sIdBillId);
            }
        }
        return failIdList;

    }

    /**
     * 过滤掉分录价格信息为空或为0的单据
     */
    private void filterHasQtyAndAmountInfo() {
        // A bill is dropped at its first entry whose price or priceandtax is null or zero; the
        // break stops checking its other entries, so its id is added once.
        Iterator<DynamicObject> iterator = transferBills.iterator();
        List<Long> hasNoAmountInfoBillIdList = new ArrayList<>();
        while (iterator.hasNext()) {
            DynamicObject bill = iterator.next();
            Long billId = (Long) bill.getPkValue();
            DynamicObjectCollection billEntrys = bill.getDynamicObjectCollection("billentry");
            for (int i = 0; i < billEntrys.size(); i++) {
                DynamicObject entry = (DynamicObject) billEntrys.get(i);
                // 金额校验
                BigDecimal price = entry.getBigDecimal("price");
                BigDecimal priceAndTax = entry.getBigDecimal("priceandtax");
                // 单价或含税单价为空或为0时，不允许结算
                if (price == null || priceAndTax == null || price.compareTo(ZERO) == 0
                    || priceAndTax.compareTo(ZERO) == 0) {
                    hasNoAmountInfoBillIdList.add(billId);
                    iterator.remove();
                    break;
                }
            }
        }
        if (hasNoAmountInfoBillIdList.isEmpty()) {
            return;
        }

        // Removes every map entry of the dropped bills, as the failure pass does.
        transferEntryIdAndBillIdMap.values().removeAll(hasNoAmountInfoBillIdList);

        for (Long hasNoAmountInfoBillId : hasNoAmountInfoBillIdList) {
            // Each dropped bill's record gets WARNNING plus the price message as its settlement
            // detail.
            VMISettleRecordInfo recordInfo = settleRecordInfoMap.get(hasNoAmountInfoBillId);
            recordInfo.setSelttleResult(VMISettleResultEnum.WARNNING);
            recordInfo.setSettledetails(
                ResManager.loadKDString("价格信息为空，不能进行结算。", "FilterSourceBillAction_0", "scmc-pm-vmi", new Object[] {}));
        }
    }

    /**
     * 根据当前单据的 isintertransaction 信息来返回分录的id信息。 isInnerDeal true代表内部交易业务的分录。false.
     * 代表非内部交易的同步物权转移单结算的分录
     */
    private List<Long> getBillEntryIds(List<DynamicObject> transferBill, boolean innerDeal) {
        List<Long> billEntryIds = new ArrayList<Long>(10);
        for (DynamicObject bill : transferBill) {
            // Only bills whose isintertransaction equals innerDeal contribute, and all of their
            // entry primary keys are returned in bill order.
            boolean isInnerDealFlag = bill.getBoolean("isintertransaction");
            if (isInnerDealFlag == innerDeal) {
                DynamicObjectCollection billEntry = bill.getDynamicObjectCollection("billentry");
                for (DynamicObject row : billEntry) {
                    billEntryIds.add((Long)row.getPkValue());
                }
            }
        }
        return billEntryIds;
    }

    /**
     * 为全局上下文设置TableId
     */
    private void addBOTPTbaleId(VMISettleContext settleContext) {
        // Table ids come from BOTP conversion metadata for each entity's billentry table; tracker
        // rows carry the same ids in their target BFRowId, which is how their entity is
        // recognised.
        TableDefine purInTableDefine =
            ConvertMetaServiceHelper.loadTableDefine(settleContext.getPurInEntity(), "billentry");
        TableDefine invTableDefine =
            ConvertMetaServiceHelper.loadTableDefine(settleContext.getInvInEntity(), "billentry");
        settleContext.setPurInBillTableId(purInTableDefine.getTableId());
        settleContext.setInvBillTableId(invTableDefine.getTableId());
        log.info("采购入库单TableId为：" + purInTableDefine.getTableId() + " ,源单TableId 为：" + invTableDefine.getTableId());
    }

}
