/*
 * Reads the quantity fields of every transfer bill entry in the settle context into a map keyed by
 * entry id and stores it in the context as the settle quantities, inside a logged step. doAction
 * does nothing when the context's bill list or entry-to-bill map is empty. buildSettleQtyMap is
 * static and works on any bill list whose bills carry a billentry collection.
 */
package kd.scmc.pm.vmi.business.service.settle.action;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scmc.pm.utils.CommonUtils;
import kd.scmc.pm.vmi.business.helper.VMISettleLogHelper;
import kd.scmc.pm.vmi.business.pojo.VMISettleRecordInfo;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleContext;

public class GetCurrentSettleQtyAction extends AbstractVMISettleAction {

    private static final Log log = LogFactory.getLog(GetCurrentSettleQtyAction.class);

    public GetCurrentSettleQtyAction(VMISettleContext context, Map<Long, VMISettleRecordInfo> settleRecordInfoMap) {
        settleContext = context;
        this.settleRecordInfoMap = settleRecordInfoMap;
    }

    /**
     * Field keys read from each entry, also used as the keys of the inner maps; the list is static
     * and shared by all instances.
     */
    private static List<String> qtyFiledNo = new ArrayList<>(Arrays.asList("qty", "baseqty", "auxqty"));

    @Override
    public void doAction() {
        log.info("获取结算数量 开始" + settleContext);
        log.info("获取结算数量 开始：" + settleRecordInfoMap);

        List<DynamicObject> transferBills = settleContext.getTransferBill();
        // Returns before addStepBegin, so no log step is opened for empty input.
        if(CommonUtils.isNull(settleContext.getTransferBill())
                || CommonUtils.isNull(settleContext.getTransferEntryIdAndBillIdMap())){
            // 数据为空则结束逻辑
            return;
        }
        VMISettleLogHelper.addStepBegin(settleLogInfo,
                String.format(ResManager.loadKDString("%1$s 获取结算数量",
                        "GetCurrentSettleQtyAction_1", "scmc-pm-vmi"), settleContext.getSettleModelInfo().getVMISettleSrcBillEntity()), TimeServiceHelper.now());
        Map<Long, Map<String, BigDecimal>> settleQtyMap = buildSettleQtyMap(transferBills);
        log.info("记录此次结算数量结果：" + settleQtyMap);
        settleContext.setSettleQtyMap(settleQtyMap);
        VMISettleLogHelper.addStepEnd(settleLogInfo, TimeServiceHelper.now());

        log.info("获取结算数量 开始" + settleContext);
        log.info("获取结算数量 开始：" + settleRecordInfoMap);
    }

    /**
     * 通过单据构造一个结算数量的map  
     * line id -> qty wait to settle
     * @param bills 单据列表
     * @return 行id到各数量字段值的map
     */
    public static Map<Long, Map<String, BigDecimal>> buildSettleQtyMap(List<DynamicObject> bills) {
        // Each entry gets its own map of the three fields, read as BigDecimal. For example, entry
        // 101 with qty 5, baseqty 10 and auxqty 5 yields {101: {qty=5, baseqty=10, auxqty=5}}; an
        // entry id seen twice keeps the map from its last occurrence.
        Map<Long , Map<String, BigDecimal>> qtyMap = new HashMap<>(16);
        for(DynamicObject bill : bills){
            DynamicObjectCollection billentry = (DynamicObjectCollection) bill.get("billentry");
            for(DynamicObject entry : billentry){
                Long entryPkValue = (Long) entry.getPkValue();
                Map<String, BigDecimal> oneEntryQtyMap = new HashMap<>(5);
                for(String field : qtyFiledNo){
                    oneEntryQtyMap.put(field, (BigDecimal)entry.get(field));
                }
                qtyMap.put(entryPkValue, oneEntryQtyMap);
            }
        }
        return qtyMap;
    }
}
