/*
 * Base class for one step of a VMI settlement run. Each subclass implements doAction, which reads
 * and updates three shared objects: the settlement context, the settlement records map keyed by
 * id, and the settlement log. These are set through the public fields or setters before doAction
 * is called.
 */
package kd.scmc.pm.vmi.business.service.settle.action;

import java.util.Map;

import kd.scmc.pm.vmi.business.pojo.VMISettleRecordInfo;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleContext;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleLogInfo;

/**
 * vmi 结算行为抽象类
 */
public abstract class AbstractVMISettleAction{
    
    /** 结算记录信息 */
    public Map<Long,VMISettleRecordInfo> settleRecordInfoMap;
    
    // 结算日志信息
    public VMISettleLogInfo settleLogInfo;
    
    /** 结算上下文 */
    public VMISettleContext settleContext;
    
    /**
     * 执行行为<br>
     * @throws Exception 
     */
    public abstract void doAction() throws Exception;
    
    public void setSettleContext(VMISettleContext settleContext) {
        this.settleContext = settleContext;
    }
    
    /**
     * 结算记录信息<br>
     * @param settleRecordInfoMap
     */
    public void setSettleRecordInfoMap(Map<Long, VMISettleRecordInfo> settleRecordInfoMap) {
        this.settleRecordInfoMap = settleRecordInfoMap;
    }

    /**
     * 获取结算日志<br>
     * @return
     */
    public VMISettleLogInfo getSettleLogInfo() {
        return settleLogInfo;
    }
    /**
     * The constructors of both subclasses set only the context and the record map, so callers must
     * supply the log here before doAction, because both subclasses pass it to the step-logging
     * helper.
     */
    public void setSettleLogInfo(VMISettleLogInfo settleLogInfo) {
        this.settleLogInfo = settleLogInfo;
    }
    
}
