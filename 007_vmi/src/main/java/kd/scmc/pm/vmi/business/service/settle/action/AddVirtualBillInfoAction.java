/*
 * Copies the ids of the generated purchase-in and inventory virtual bills onto the settlement
 * record entries of the transfer entries listed in the context. doAction loads the BOTP link rows
 * that lead from pm_transferbill entries to their downstream rows, and keeps them in the context
 * for the later audit step. It then splits these rows by target table into maps from transfer
 * entry to target entry. Each map drives one query, and each returned row's bill id, number, entry
 * id, seq and status are written into the matching record entries in place. One settlement log
 * step wraps the whole work.
 */
package kd.scmc.pm.vmi.business.service.settle.action;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.scmc.pm.utils.CommonUtils;
import kd.scmc.pm.vmi.business.helper.OperateHelper;
import kd.scmc.pm.vmi.business.helper.VMISettleLogHelper;
import kd.scmc.pm.vmi.business.pojo.VMISettleRecordEntryInfo;
import kd.scmc.pm.vmi.business.pojo.VMISettleRecordInfo;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMIRecordInvInfo;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMIRecordPurInInfo;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleContext;

/**
 * @desc 追加虚单信息<br>
 *     获取生成的入库、库存虚单信息，添加到结算记录中。
 */
public class AddVirtualBillInfoAction extends AbstractVMISettleAction {

    private static final Log log = LogFactory.getLog(AddVirtualBillInfoAction.class);

    public AddVirtualBillInfoAction(VMISettleContext context, Map<Long, VMISettleRecordInfo> settleRecordInfoMap) {

        this.settleContext = context;
        this.settleRecordInfoMap = settleRecordInfoMap;
    }

    /**
     * 追加追加虚单信息<br>
     * 1. 获取结算成功的单据源分录行id<br>
     * 2. 获取虚单和源单的判断。<br>
     * 3. 处理入库虚单相关信息<br>
     * 4. 处理库存虚单相关信息<br>
     */
    @Override
    public void doAction() {
        log.info("追加虚单信息 开始：" + settleContext);
        log.info("追加虚单信息 开始：" + settleRecordInfoMap);

        // 1. 获取结算成功的单据源分录行id
        Map<Long, Long> transferEntryIdAndBillIdMap = settleContext.getTransferEntryIdAndBillIdMap();
        // With no transfer entries there is nothing to link, so the method returns before any log
        // step is opened.
        if (CommonUtils.isNull(transferEntryIdAndBillIdMap)) {
            return;
        }

        // The step is opened before the id check below, which is why that early return must close
        // it with addStepEnd.
        VMISettleLogHelper.addStepBegin(
            settleLogInfo,
            String.format(
                ResManager.loadKDString("%1$s 结算记录追加虚单信息", "AddVirtualBillInfoAction_1", "scmc-pm-vmi", new Object[0]),
                settleContext.getSettleModelInfo().getVMISettleSrcBillEntity()),
            TimeServiceHelper.now());

        List<Object> allPurInIds = settleContext.getAllPurInIds();
        List<Object> invIds = settleContext.getInvIds();
        // The lookup is skipped only when CommonUtils.isNull holds for both id lists. When either
        // list is filled, the work goes on.
        if (CommonUtils.isNull(allPurInIds) && CommonUtils.isNull(invIds)) {
            VMISettleLogHelper.addStepEnd(settleLogInfo, new Date());
            return;
        }

        Long[] transferBillEntryIDs = transferEntryIdAndBillIdMap.keySet()
            .toArray(new Long[transferEntryIdAndBillIdMap.size()]);
        Long[] billIds = transferEntryIdAndBillIdMap.values().toArray(new Long[0]);

        // 2. 获取源单和目标单的的id
        log.info("查询虚单链路信息 开始：" + System.currentTimeMillis());
        // Each returned BFRow carries a source id (SId) and a target id (Id), each with table,
        // bill and entry ids. Here the source is always a billentry row of one of these transfer
        // bills.
        List<BFRow> targetRowIds = BFTrackerServiceHelper.loadTargetRowIds("pm_transferbill", "billentry", billIds,
            transferBillEntryIDs, OperateHelper.getBFTrackerOperateOption());
        log.info("查询虚单链路信息 结束：" + System.currentTimeMillis());
        // Stored in the context because DoVirtualBillAuditOperationAction reads these link rows
        // again through getTargetRowIds. It uses them to pair inventory bills with audited
        // purchase-in bills, so this step has to run first.
        settleContext.setTargetRowIds(targetRowIds);

        // The same link rows are filtered twice, once per target table with that table's own bill
        // id list. This gives one transfer-entry-to-target-entry map for each kind of virtual
        // bill.
        Map<Long, Long> TFRowIDAndPInRowID = getTFRowIdANdTargetRowId(targetRowIds,
            settleContext.getPurInBillTableId(), allPurInIds);
        Map<Long, Long> TFRowIDAndInvRowID =
            getTFRowIdANdTargetRowId(targetRowIds, settleContext.getInvBillTableId(), invIds);

        log.info("增加入库信息 开始：" + System.currentTimeMillis());
        // 3. 处理入库虚单相关信息
        settleRecordInfoMap = addPurInBillInfo(transferEntryIdAndBillIdMap, TFRowIDAndPInRowID);
        log.info("增加入库信息 结束：" + System.currentTimeMillis());

        log.info("增加库存信息 开始：" + System.currentTimeMillis());
        // 4. 处理库存虚单相关信息
        settleRecordInfoMap = addReqOutBillInfo(transferEntryIdAndBillIdMap, TFRowIDAndInvRowID);

        VMISettleLogHelper.addStepEnd(settleLogInfo, new Date());

        log.info("增加库存信息 结束：" + System.currentTimeMillis());
        log.info("追加虚单信息 结束：" + settleContext);
        log.info("追加虚单信息 结束：" + settleRecordInfoMap);
    }

    /**
     * Keeps only link rows whose target table equals targetTableID and whose target bill id is in
     * targetBillIDs, mapping source entry id to target entry id. If one transfer entry links to
     * two rows of that table, the later row overwrites the earlier one. Example: rows (11 -> table
     * T, bill 50, entry 501) and (11 -> table U, bill 70, entry 701), with targetTableID T and ids
     * [50], yield {11=501}.
     */
    private Map<Long, Long> getTFRowIdANdTargetRowId(List<BFRow> targetRowIds, Long targetTableID,
        List<Object> targetBillIDs) {
        Map<Long, Long> tFRowIDAndTargetRowID = new HashMap<Long, Long>(targetRowIds.size());
        for (BFRow bfRow : targetRowIds) {
            BFRowId sId = bfRow.getSId();
            BFRowId id = bfRow.getId();

            Long tableId = id.getTableId();
            Long sEntryId = sId.getEntryId();
            Long tEntryId = id.getEntryId();
            Long tbillId = id.getBillId();
            if (targetTableID.equals(tableId) && targetBillIDs.contains(tbillId)) {
                tFRowIDAndTargetRowID.put(sEntryId, tEntryId);
            }
        }
        return tFRowIDAndTargetRowID;
    }

    /**
     * Queries the purchase-in entries named by the map's values. Then, for each linked transfer
     * entry, it walks every entry of that transfer bill's record and fills the purchase-in fields
     * wherever a queried row exists. Example: the entry map is {11=1, 12=1} and the links are
     * {11=501}. The query returns entry 501, and record 1's entry 11 gets that bill's id, number,
     * seq and status. Entry 12 has no link and stays unchanged.
     */
    private Map<Long, VMISettleRecordInfo> addPurInBillInfo(Map<Long, Long> transferEntryIdAndBillIdMap,
        Map<Long, Long> TFRowIDAndPInRowID) {

        QFilter purInQfilter =
            new QFilter("billentry.id", "in", TFRowIDAndPInRowID.values().toArray(new Long[TFRowIDAndPInRowID.size()]));
        DynamicObjectCollection purInCollection = QueryServiceHelper.query(settleContext.getPurInEntity(),
            String.join(",", getPurInBillField()), new QFilter[] {purInQfilter});

        Map<Long, VMIRecordPurInInfo> purInEntryIdAndPurInInfoMap = new HashMap<>();
        // Each returned row is one bill entry, so keying by billentry.id gives one info object per
        // purchase-in entry.
        for (DynamicObject entry : purInCollection) {
            Long purInBillId = (Long)entry.get("id");
            String purInBillno = (String)entry.get("billno");
            Long purInBillEntryId = (Long)entry.get("billentry.id");
            Integer purInBillEntrySeq = (Integer)entry.get("billentry.seq");
            String purInBillStatus = entry.getString("billstatus");

            VMIRecordPurInInfo purInInfo = new VMIRecordPurInInfo(settleContext.getPurInEntity(), purInBillId,
                purInBillno, purInBillEntryId, purInBillEntrySeq, purInBillStatus);
            purInEntryIdAndPurInInfoMap.put(purInBillEntryId, purInInfo);
        }
        purInCollection.clear();

        // A record reached from several linked transfer entries has all its entries walked once
        // per such entry, writing the same values each time.
        for (Map.Entry<Long, Long> entry : TFRowIDAndPInRowID.entrySet()) {
            Long tFRowId = entry.getKey();
            Long tFId = transferEntryIdAndBillIdMap.get(tFRowId);

            // Records are found by transfer bill id, while entries inside a record are keyed by
            // transfer entry id.
            VMISettleRecordInfo recordInfo = settleRecordInfoMap.get(tFId);
            Map<Long, VMISettleRecordEntryInfo> entryInfos = recordInfo.getEntryInfos();
            for (Map.Entry<Long, VMISettleRecordEntryInfo> recordOneEntry : entryInfos.entrySet()) {
                Long tfRowId = recordOneEntry.getKey();
                Long purInRowId = TFRowIDAndPInRowID.get(tfRowId);
                VMIRecordPurInInfo vmiRecordPurInInfo = purInEntryIdAndPurInInfoMap.get(purInRowId);
                // Entries with no linked purchase-in row, or whose row the query did not return,
                // are left as they are.
                if (vmiRecordPurInInfo == null) {
                    continue;
                }
                VMISettleRecordEntryInfo entryInfo = recordOneEntry.getValue();

                // 设置虚单信息
                entryInfo.setPurInBillId(vmiRecordPurInInfo.getPurInBillId());
                entryInfo.setPurInBillEntryId(vmiRecordPurInInfo.getPurInBillEntryId());
                entryInfo.setPurInBillEntity(vmiRecordPurInInfo.getPurInBillEntity());
                entryInfo.setPurInBillNumber(vmiRecordPurInInfo.getPurInBillNumber());
                entryInfo.setPurInBillEntrySeq(vmiRecordPurInInfo.getPurInBillEntrySeq());
                entryInfo.setPurInBillStatus(vmiRecordPurInInfo.getPurInBillStatus());
            }
        }
        return settleRecordInfoMap;
    }

    /**
     * The joined list becomes the query's select string. The last element already holds two
     * comma-separated fields, and the comma join keeps them as two separate fields.
     */
    protected static List<String> getPurInBillField() {
        List<String> list = new ArrayList<>(16);
        Collections.addAll(list, "billno", "id", "billstatus", "billentry.seq", "billentry.id",
            "billentry.srcbillentryid,billentry.material.masterid");
        return list;
    }

    /**
     * Follows the same pattern as addPurInBillInfo, but for the inventory entity. It queries the
     * linked inventory entries, indexes them by entry id, and writes inventory bill id, number,
     * entry id, seq and status into the record entries of each linked transfer bill.
     */
    private Map<Long, VMISettleRecordInfo> addReqOutBillInfo(Map<Long, Long> transferEntryIdAndBillIdMap,
        Map<Long, Long> TFRowIDAndInvRowID) {
        QFilter reqOutQfilter = new QFilter("billentry.id", "in",
            TFRowIDAndInvRowID.values().toArray(new Long[TFRowIDAndInvRowID.size()]));
        DynamicObjectCollection reqOutCollection = QueryServiceHelper.query(settleContext.getInvInEntity(),
            String.join(",", getReqOutBillField()), new QFilter[] {reqOutQfilter});

        Map<Long, VMIRecordInvInfo> invEntryIdAndInvInfoMap = new HashMap<>();
        for (DynamicObject entry : reqOutCollection) {
            Long invBillId = (Long)entry.get("id");
            String invBillno = (String)entry.get("billno");
            Long invBillEntryId = (Long)entry.get("billentry.id");
            Integer invBillEntrySeq = (Integer)entry.get("billentry.seq");
            String invBillStatus = entry.getString("billstatus");

            VMIRecordInvInfo invInfo = new VMIRecordInvInfo(settleContext.getInvInEntity(), invBillId, invBillno,
                invBillEntryId, invBillEntrySeq, invBillStatus);
            invEntryIdAndInvInfoMap.put(invBillEntryId, invInfo);
        }
        reqOutCollection = null;

        for (Map.Entry<Long, Long> entry : TFRowIDAndInvRowID.entrySet()) {
            Long tFRowId = entry.getKey();
            Long tFId = transferEntryIdAndBillIdMap.get(tFRowId);

            VMISettleRecordInfo recordInfo = settleRecordInfoMap.get(tFId);
            Map<Long, VMISettleRecordEntryInfo> entryInfos = recordInfo.getEntryInfos();
            for (Map.Entry<Long, VMISettleRecordEntryInfo> recordOneEntry : entryInfos.entrySet()) {
                Long tfRowId = recordOneEntry.getKey();
                Long invRowId = TFRowIDAndInvRowID.get(tfRowId);
                VMIRecordInvInfo vmiRecordinvInfo = invEntryIdAndInvInfoMap.get(invRowId);
                VMISettleRecordEntryInfo entryInfo = recordOneEntry.getValue();

                // 设置虚单信息
                entryInfo.setInvBillId(vmiRecordinvInfo.getinvBillId());
                entryInfo.setInvBillEntryId(vmiRecordinvInfo.getinvBillEntryId());
                entryInfo.setInvBillEntity(vmiRecordinvInfo.getinvBillEntity());
                entryInfo.setInvBillNumber(vmiRecordinvInfo.getinvBillNumber());
                entryInfo.setInvBillEntrySeq(vmiRecordinvInfo.getinvBillEntrySeq());
                entryInfo.setInvBillStatus(vmiRecordinvInfo.getinvBillStatus());
            }
        }
        invEntryIdAndInvInfoMap = null;
        return settleRecordInfoMap;
    }

    /**
     * Select fields for the inventory query. Unlike the purchase-in list, it has no material
     * field.
     */
    private List<String> getReqOutBillField() {
        List<String> list = new ArrayList<>(16);
        Collections.addAll(list, "billno", "id", "billstatus", "billentry.id", "billentry.seq", "billentry.srcbillentryid");
        return list;
    }

}
