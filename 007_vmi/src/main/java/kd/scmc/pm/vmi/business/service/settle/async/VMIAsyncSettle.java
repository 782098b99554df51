/*
 * Runs settlement of transfer bills (pm_transferbill) away from the caller's flow, with the
 * concrete way of running it chosen by a type code. asyncSettle asks VMIAsyncSettleFactory for a
 * subclass and hands the bill ids to that subclass's doAsyncSettle. Subclasses call
 * getRealTimeSettlePurOrgId to keep only bills whose purchasing org has the real-time settle type
 * in system parameters. They call sendMsgToUser to tell the current user which bills failed.
 */
package kd.scmc.pm.vmi.business.service.settle.async;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.mpscmm.msbd.business.helper.SysParamHelper;
import kd.scmc.pm.utils.CommonUtils;
import kd.scmc.pm.vmi.common.enums.VMISettleTypeEnum;

/**
 * 异步结算抽象类
 */
public abstract class VMIAsyncSettle {
    private static final Log log = LogFactory.getLog(VMIAsyncSettle.class);

    /**
     * (主模块服务调用入口)异步结算
     *
     * @param transferBillId 物权转移单ID
     * @param asyncType      异步结算类型，A线程池、B消息队列
     */
     public static void asyncSettle(List<Long> transferBillId, String asyncType) {
        // A null or empty id list returns before the factory is used, so no instance is built and
        // nothing is scheduled or published.
        if (transferBillId == null || transferBillId.isEmpty()) {
            return;
        }

         // A blank type falls back to B in the factory; an unregistered type yields null, and then
         // the call does nothing.
         VMIAsyncSettle instance = VMIAsyncSettleFactory.getInstance(asyncType);
         if (instance != null) {
             instance.doAsyncSettle(transferBillId);
         }
    }

    /**
     * 结算
     *
     * @param transferBillId 物权转移单ID
     */
    public abstract void doAsyncSettle(List<Long> transferBillId);

    /**
     * 根据单据信息 查询PurOrgId对应的参数值
     * 获取实时结算的采购组织id
     *
     * @param bills 物权转移单
     * @return 需要实时结算的采购组织id
     */
    protected Set<Long> getRealTimeSettlePurOrgId(DynamicObject[] bills) {
        // On null bills, or when no bill carries a purchasing org, an empty set is returned rather
        // than null, so callers can call contains on the result directly.
        Set<Long> realTimeSettlePurOrgIds = new HashSet<>();

        if (CommonUtils.isNull(bills)) {
            return realTimeSettlePurOrgIds;
        }

        // A set removes repeats, so bills sharing one org cause that org to be queried once.
        HashSet<Long> purOrgIds = new HashSet<>();
        for (DynamicObject bill : bills) {
            DynamicObject purOrg = (DynamicObject) bill.get("purorg");
            if (purOrg != null) {
                Long purOrgId = (Long) purOrg.getPkValue();
                purOrgIds.add(purOrgId);
            }
        }
        if (CommonUtils.isNull(purOrgIds)) {
            return realTimeSettlePurOrgIds;
        }
        // All orgs go into one batched parameter lookup; the returned map is keyed by org id as a
        // string, which the overload below parses back to Long.
        Map<String, Object> settleTypeParam =
                SysParamHelper.batchGetSysParam("/JJVO8XV9MVB",
                        "02",
                        new ArrayList<>(purOrgIds),
                        "fvmisettletype");

        log.info("获取是否实时结算的参数结果为： " + settleTypeParam);
        return getRealTimeSettlePurOrgId(settleTypeParam);
    }

    /**
     * 根据单据信息 查询PurOrgId对应的参数值
     * 获取实时结算的采购组织id
     *
     * @param settleTypeParam 参数查询返回结果
     * @return 需要实时结算的采购组织id
     */
    protected Set<Long> getRealTimeSettlePurOrgId(Map<String, Object> settleTypeParam) {
        // Keeps an org only when its parameter value equals the REALTIME enum value; any other
        // value, including null, drops it. For example, keys "100" with the REALTIME value and
        // "200" with another value give {100}.
        Set<Long> realTimeSettlePurOrgIds = new HashSet<>(10);
        if (CommonUtils.isNull(settleTypeParam)) {
            return realTimeSettlePurOrgIds;
        }

        for (Map.Entry<String, Object> onePurOrgPara : settleTypeParam.entrySet()) {
            // A key that isn't a decimal number makes parseLong throw NumberFormatException.
            Long purOrgId = Long.parseLong(onePurOrgPara.getKey());
            String settleType = (String) onePurOrgPara.getValue();
            if (VMISettleTypeEnum.REALTIME.getValue().equals(settleType)) {
                realTimeSettlePurOrgIds.add(purOrgId);
            }
        }

        return realTimeSettlePurOrgIds;
    }


    /**
     * 给当前用户发送消息
     *
     * @param msg 消息内容
     */
    protected void sendMsgToUser(String msg) {
        // The list holds only the current user, so no one else receives the message.
        long currentUserId = UserServiceHelper.getCurrentUserId();
        List<Long> userIDS = new ArrayList<>(5);
        userIDS.add(currentUserId);
        MessageInfo msgInfo = new MessageInfo();
        msgInfo.setNotifyType(MessageChannels.MC.getNumber());
        msgInfo.setUserIds(userIDS);
        // Entity number and title come from the pm_transferbill metadata, so the message is titled
        // with that entity's display name.
        MainEntityType transferBill = MetadataServiceHelper.getDataEntityType("pm_transferbill");
        LocaleString disPlayName = transferBill.getDisplayName();
        msgInfo.setEntityNumber(transferBill.getName());
        msgInfo.setTitle(disPlayName.toString());
        msgInfo.setContent(msg);
        MessageCenterServiceHelper.sendMessage(msgInfo);
    }
}
