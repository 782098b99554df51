/*
 * Refreshes the settlement records with the current status of the inbound and inventory bills they
 * reference. It runs only when the shared context holds a transfer-entry-to-bill-id map. It first
 * collects the referenced bill ids per entity from the records. It then queries id and billstatus
 * once for each of the two entities. Both status maps go to VMISettleRecordHelper, whose returned
 * map replaces the action's inherited record map. The work sits between begin and end entries in
 * the settle log.
 */
package kd.scmc.pm.vmi.business.service.settle.action;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scmc.pm.utils.CommonUtils;
import kd.scmc.pm.vmi.business.helper.VMISettleLogHelper;
import kd.scmc.pm.vmi.business.helper.VMISettleRecordHelper;
import kd.scmc.pm.vmi.business.pojo.VMISettleRecordInfo;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleContext;

/**
 * 更新结算记录 动作
 *
 */
public class UpdateSettleRecordAction extends AbstractVMISettleAction {

    private static final Log log = LogFactory.getLog(UpdateSettleRecordAction.class);

    public UpdateSettleRecordAction(VMISettleContext context, Map<Long, VMISettleRecordInfo> settleRecordInfoMap) {
        super();
        this.settleContext = context;
        this.settleRecordInfoMap = settleRecordInfoMap;
    }

    @Override
    public void doAction() {
        log.info("更新结算记录 开始" + settleContext);
        log.info("更新结算记录 开始：" + settleRecordInfoMap);
        Map<Long, Long> transferEntryIdAndBillIdMap = settleContext.getTransferEntryIdAndBillIdMap();
        // A null or empty map means no push from settlement references took place. The method then
        // returns before any log step is opened.
        if (transferEntryIdAndBillIdMap == null || transferEntryIdAndBillIdMap.size() < 1) {
            // 不存在结算引用推送操作
            return;
        }

        // 更新结算记录
        VMISettleLogHelper.addStepBegin(settleLogInfo,
                String.format(ResManager.loadKDString("%1$s 更新结算记录", "UpdateSettleRecordAction_1",
                        "scmc-pm-vmi", (new Object[0])), settleContext.getSettleModelInfo().getVMISettleSrcBillEntity()), TimeServiceHelper.now());

        // 结算时全部入库单数据
        List<Object> purInIds = settleContext.getAllPurInIds();

        // 结算时全部库存单数据
        List<Object> invIds = settleContext.getInvIds();

        // purInIds and invIds are read from the context only to be written to these log lines.
        log.info("更新结算记录 settleContext入库单id：" + purInIds);
        log.info("更新结算记录 settleContext库存单id：" + invIds);

        // 更新记录
        // 构建结算引用的虚单id信息
        Map<String, HashSet<Long>> entityAndBillIds = VMISettleRecordHelper
                .buildEntityAndVBillIds(new ArrayList<VMISettleRecordInfo>(settleRecordInfoMap.values()));
        log.info("更新结算记录 结算虚单信息：" + entityAndBillIds);
        // 查询引用的入库单虚单id的单据状态
        HashSet<Long> purInBillIds = entityAndBillIds.get(settleContext.getPurInEntity());
        log.info("更新结算记录 入库虚单ID信息：" + purInBillIds);
        // When the records reference no bill of this entity, the lookup above gives null, and that
        // null is passed straight to queryBillStatus.
        Map<Long, String> purInBillIdAndStatusMap = queryBillStatus(settleContext.getPurInEntity(), purInBillIds);
        log.info("更新结算记录 入库单单据状态：" + purInBillIdAndStatusMap);
        // 查询引用的库存单虚单id的单据状态
        HashSet<Long> invBillIds = entityAndBillIds.get(settleContext.getInvInEntity());
        log.info("更新结算记录 库存虚单ID信息：" + invBillIds);
        Map<Long, String> invBillIdAndStatusMap = queryBillStatus(settleContext.getInvInEntity(), invBillIds);
        log.info("更新结算记录 库存单单据状态：" + invBillIdAndStatusMap);
        // The helper's return value replaces the inherited field, so code reading
        // settleRecordInfoMap on this action afterwards sees the helper's map. The reference held
        // by the caller is not reassigned.
        settleRecordInfoMap = VMISettleRecordHelper.updateRecordStatusBySettle(purInBillIdAndStatusMap,
                invBillIdAndStatusMap, settleRecordInfoMap);
        VMISettleLogHelper.addStepEnd(settleLogInfo, TimeServiceHelper.now());
        log.info("更新结算记录 结束" + settleContext);
        log.info("更新结算记录 结束：" + settleRecordInfoMap);
    }

    /**
     * 查询单据
     *
     * @param tarBillEntity
     * @param billIDs
     * @return
     */
    private Map<Long, String> queryBillStatus(String tarBillEntity, Collection<Long> billIDs) {
        // Builds a bill-id-to-billstatus map for the given entity. When CommonUtils.isNull judges
        // the ids empty, it returns an empty map without a database call.
        Map<Long, String> billStatusMap = new HashMap<>(10);
        if (CommonUtils.isNull(billIDs)) {
            return billStatusMap;
        }
        // One query with an "in" filter fetches only id and billstatus for all ids. Ids with no
        // matching row are simply absent from the result.
        DynamicObjectCollection billStatusDB = QueryServiceHelper.query(tarBillEntity, "id,billstatus",
                new QFilter[]{new QFilter("id", "in", billIDs)});
        for (DynamicObject bill : billStatusDB) {
            // The id value is cast to Long, so the entity's id field must come back as a Long.
            billStatusMap.put((Long) bill.get("id"), bill.getString("billstatus"));
        }
        return billStatusMap;
    }

}
