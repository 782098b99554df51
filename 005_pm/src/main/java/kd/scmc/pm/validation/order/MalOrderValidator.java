/*
 * Blocks unaudit and business change on purchase orders whose lines come from mall orders that a
 * dispatch service reports as belonging to another platform. For either operation, the line source
 * ids are collected from all bills in the batch and sent to the service in one call. Each id it
 * reports true for puts an error on every bill that references it. Other operation keys pass
 * without any check.
 */
package kd.scmc.pm.validation.order;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scmc.pm.pur.business.service.SupColDispatchService;

/**
 *采购订单(电商)校验器
 */
public class MalOrderValidator extends AbstractValidator {
    @Override
    public void validate() {
        String operateKey = getOperateKey();
        if ("unaudit".equals(operateKey)) {
            //反审核校验
            unAuditDealSupCol();
        }else if("bizchange".equals(operateKey)){
            //业务变更校验
            bizChangeDealSupCol();
        }
    }

    /**
     * 变更校验
     */
    private void bizChangeDealSupCol() {
        // The id list is sent to the service; the map remembers which bills reference each id so
        // errors reach the right bills.
        List<Long> scrBillIDs = new ArrayList<>(dataEntities.length);
        Map<Long, List<ExtendedDataEntity>> scrBill = new HashMap<>(dataEntities.length);
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject bill = data.getDataEntity();
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
            if(entrys !=null && entrys.size()>0){
                for(DynamicObject entry : entrys){
                    String srcBillEntity = entry.getString("srcbillentity");
                    if("mal_order".equals(srcBillEntity)){
                        Long scrBillID = entry.getLong("srcbillid");
                        // A zero source id means no linked order, so the line adds nothing to the
                        // query.
                        if(scrBillID==0L)continue;
                        scrBillIDs.add(scrBillID);
                        List<ExtendedDataEntity> datas = scrBill.computeIfAbsent(scrBillID, k -> new ArrayList<>());
                        // A bill with several lines from the same order is listed once, so it gets
                        // a single error per order.
                        if(!datas.contains(data))datas.add(data);
                    }
                }
            }
        }
        if(scrBillIDs !=null && scrBillIDs.size()>0){
            // One call covers the whole batch; a true value for an id marks that order as coming
            // from another platform.
            Map<Long, Boolean> result = (Map<Long, Boolean>)SupColDispatchService.invokeService4SupCol("isOtherPlat4Mal",scrBillIDs);
            //返回true是其他平台，其它平台不允许变更
            for(Long scrBillID : scrBill.keySet()){
                if(result.get(scrBillID)){
                    for(ExtendedDataEntity data : scrBill.get(scrBillID)){
                        addMessage(data,ResManager.loadKDString("电商平台的“采购订单”不允许变更。", "MalOrder4SupColValidator_0", "scmc-pm-pur", new Object[0]));
                    }
                }
            }
        }
    }

    /**
     * 反审核校验，电商平台采购订单不允许反审核
     */
    private void unAuditDealSupCol() {
        // Same collection as in the change check: line source ids are sent to the service and the
        // map records the bills per id.
        List<Long> scrBillIDs = new ArrayList<>(dataEntities.length);
        Map<Long, List<ExtendedDataEntity>> scrBill = new HashMap<>(dataEntities.length);
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject bill = data.getDataEntity();
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
            if(entrys !=null && entrys.size()>0){
                for(DynamicObject entry : entrys){
                    String srcBillEntity = entry.getString("srcbillentity");
                    if("mal_order".equals(srcBillEntity)){
                        Long scrBillID = entry.getLong("srcbillid");
                        if(scrBillID==0L)continue;
                        scrBillIDs.add(scrBillID);
                        List<ExtendedDataEntity> datas = scrBill.computeIfAbsent(scrBillID, k -> new ArrayList<>());
                        // Keeps each bill once per source order even when several of its lines
                        // point to it.
                        if(!datas.contains(data))datas.add(data);
                    }
                }
            }
        }
        if(scrBillIDs !=null && scrBillIDs.size()>0){
            Map<Long, Boolean> result = (Map<Long, Boolean>)SupColDispatchService.invokeService4SupCol("isOtherPlat4Mal",scrBillIDs);
            //返回true是其他平台，其它平台不允许反审核
            for(Long scrBillID : scrBill.keySet()){
                // Every bill linked to a reported order gets the unaudit error; bills whose orders
                // report false pass.
                if(result.get(scrBillID)){
                    for(ExtendedDataEntity data : scrBill.get(scrBillID)){
                        addMessage(data,ResManager.loadKDString("电商平台采购订单不允许反审核。", "MalOrder4SupColValidator_1", "scmc-pm-pur", new Object[0]));
                    }
                }
            }
        }
    }
}
