/*
 * Saves the in-memory settlement records as a temporary store. Each record still marked as settled
 * successfully is first switched to the failed result. VMISettleRecordHelper then turns the
 * records into DynamicObjects, which are saved in one batch. The constructor puts the shared
 * VMISettleContext and the id-keyed record map into inherited fields that doAction reads. The step
 * is framed by begin and end entries in the settle log held in the inherited settleLogInfo field.
 */
package kd.scmc.pm.vmi.business.service.settle.action;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.pm.utils.CommonUtils;
import kd.scmc.pm.vmi.business.helper.VMISettleLogHelper;
import kd.scmc.pm.vmi.business.helper.VMISettleRecordHelper;
import kd.scmc.pm.vmi.business.pojo.VMISettleRecordInfo;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleContext;
import kd.scmc.pm.vmi.common.enums.VMISettleResultEnum;

/**
 * 保存结算记录 动作
 *
 */
public class SaveSettleRecordAction extends AbstractVMISettleAction {

    private static final Log log = LogFactory.getLog(SaveSettleRecordAction.class);

    /**
     * @param context
     * @param settleRecordInfoMap
     */
    public SaveSettleRecordAction(VMISettleContext context, Map<Long, VMISettleRecordInfo> settleRecordInfoMap) {
        super();
        // Stores the caller's map itself, not a copy, so the result changes made in doAction are
        // visible to anyone holding the same map.
        this.settleContext = context;
        this.settleRecordInfoMap = settleRecordInfoMap;
    }

    /*
     * (non-Javadoc)
     *
     * @see kd.scmc.pm.vmi.business.service.settle.action.AbstractVMISettleAction#
     * doAction()
     */
    @Override
    public void doAction() {
        log.info("结算记录临时保存 开始：" + settleContext);
        log.info("结算记录临时保存 开始：" + settleRecordInfoMap);
        // 结算记录临时落库
        VMISettleLogHelper.addStepBegin(settleLogInfo, String.format(ResManager.loadKDString("%1$s 结算记录临时落库记录",
                        "SaveSettleRecordAction_1", "scmc-pm-vmi", (new Object[0])),
                settleContext.getSettleModelInfo().getVMISettleSrcBillEntity()), TimeServiceHelper.now());
        /**
         * 结算记录初始为结算成功,转换为结算失败
         */
        for (VMISettleRecordInfo record : settleRecordInfoMap.values()) {
            String selttleResult = record.getSelttleResult();
            // Only a result equal to the success value is rewritten; any other result, including
            // null, is left as is. Calling equals on the enum value means a null result does not
            // throw.
            if (VMISettleResultEnum.SETTLESCUESS.getValue().equals(selttleResult)) {
                record.setSelttleResult(VMISettleResultEnum.SETTLEFAIL);
            }
        }
        // If CommonUtils.isNull judges the built map empty, the method returns before saving and
        // before the log step is closed.
        Map<Long, DynamicObject> allRecordDym = VMISettleRecordHelper.getAllRecordDym(settleRecordInfoMap);
        if (CommonUtils.isNull(allRecordDym)) {
            return;
        }
        // All built records go to a single save call with default operate options.
        SaveServiceHelper.save(allRecordDym.values().toArray(new DynamicObject[0]), OperateOption.create());
        VMISettleLogHelper.addStepEnd(settleLogInfo, new Date());
        log.info("结算记录临时保存 结束：" + settleContext);
        log.info("结算记录临时保存 结束：" + settleRecordInfoMap);
    }

}
