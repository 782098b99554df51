/*
 * Builds VMISettleLogInfo records for a settlement run, tracks timing for each step, and saves the
 * records asynchronously as pm_vmisettlelog entities. A caller creates the info with
 * buildLogInfoBySettleParam or buildSettleLog, and attaches transfer bills with
 * addTransferBillInfo or through buildSettleLog itself. Around each step it calls addStepBegin and
 * addStepEnd, which append and update maps in the info's stepCostTime list. Finally it calls save,
 * which reshapes the first and last step maps in place and hands conversion and persistence to a
 * thread pool. Step maps are shared mutable state inside each info, and save edits them directly.
 */
package kd.scmc.pm.vmi.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.scmc.pm.utils.CommonUtils;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleLogInfo;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleParam;
import kd.scmc.pm.vmi.common.enums.VMISettleOpEnum;
import kd.scmc.pm.vmi.common.enums.VMISettleTypeEnum;

public class VMISettleLogHelper {
    private static int batchSize = 1000;

    /**
     *    记录日志
     */
    public static void save(List<VMISettleLogInfo> logInfoList) {
        // Null or empty input saves nothing. The first step keeps only stepname and begintime.
        // When there are two or more steps, the last one's begintime key is renamed to endtime.
        // For steps A, B, C: A keeps stepname and begintime, B is unchanged, and C ends with
        // stepname and endtime.
        if (logInfoList == null || logInfoList.isEmpty()) {
            return;
        }
        //调整首尾步骤的时间信息
        for (VMISettleLogInfo info:logInfoList) {
            List<Map<String, Object>> stepCostTime = info.getStepCostTime();
            if (stepCostTime == null || stepCostTime.isEmpty()) {
                continue;
            }
            Map<String, Object> frist = stepCostTime.get(0);
            frist.remove("endTime");
            frist.remove("costtime");
            if (stepCostTime.size() > 1) {
                Map<String, Object> last = stepCostTime.get(stepCostTime.size() - 1);
                last.remove("endTime");
                last.put("endtime", last.remove("begintime")); //从begintime取的真实结束时间
                last.remove("costtime");
            }
        }

        //异步保存日志
        ThreadPools.executeOnce(VMISettleLogHelper.class.getName(),new Runnable() {
            @Override
            public void run() {
                List<DynamicObject> logs = infoConvert2DynamicObject(logInfoList);
                SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
            }
        });


    }

    /**
     *   info实体装换为平台DynamicObject 方便入库
     */
    private static List<DynamicObject> infoConvert2DynamicObject(List<VMISettleLogInfo> logInfoList) {
        // Produces one DynamicObject per info. Every record shares the same creation time and user
        // id, each read once for the whole batch.
        List<DynamicObject> logs = new ArrayList<>(10);
        MainEntityType vmiSettleLogMeta = MetadataServiceHelper.getDataEntityType("pm_vmisettlelog");
        Date now = TimeServiceHelper.now();
        long currentUserId = UserServiceHelper.getCurrentUserId();
        for (VMISettleLogInfo logInfo : logInfoList) {
            DynamicObject logObj = new DynamicObject(vmiSettleLogMeta);
            //单据默认字段
            logObj.set("datetime", now); //创建时间
            logObj.set("settleuser_id", currentUserId); //日志用户
            //基础字段
            logObj.set("settledate", logInfo.getSettleDate()); //结算时间
            logObj.set("settletype", logInfo.getSettleType()); //结算类型
            logObj.set("settleop", logInfo.getSettleOp());  //结算操作
            logObj.set("issuccess", logInfo.getSettleResult());//结算结果
            logObj.set("settlelogtag_tag", logInfo.getSettleLogTag()); //结算结果信息
            // Each summary field holds at most the first 512 characters, while the matching _tag
            // field keeps the full text.
            logObj.set("settlelogtag", getShortMsg(logInfo.getSettleLogTag())); //结算结果信息摘要
            logObj.set("settleparam", getShortMsg(logInfo.getSettleParamJson())); // 结算入参摘要
            logObj.set("settleparam_tag", logInfo.getSettleParamJson()); // 结算入参
            String progress = SerializationUtils.toJsonString(logInfo.getStepCostTime());
            logObj.set("progressjson", getShortMsg(progress)); // 结算过程步骤摘要
            logObj.set("progressjson_tag", progress); // 结算过程步骤

            //明细处理
            DynamicObjectCollection entryentity = logObj.getDynamicObjectCollection("entryentity");
            Map<String, Long> transferBillNoAndBillIdMap = logInfo.getTransferBillNoAndBillIdMap();
            // An info with no transfer bills is stored as a header with no entry rows.
            if (transferBillNoAndBillIdMap == null || transferBillNoAndBillIdMap.isEmpty()) {
                logs.add(logObj);
                continue;
            }
            // Row numbers restart at 1 for each log and follow the map's iteration order.
            int seq = 1;
            for (Map.Entry<String, Long> entry : transferBillNoAndBillIdMap.entrySet()) {
                DynamicObject oneRow = entryentity.addNew();
                String transferBillNO = entry.getKey();
                Long transferBillID = entry.getValue();
                oneRow.set("entrytransferid", transferBillID); //关联转储单ID
                oneRow.set("entrytransferno", transferBillNO);  //关联转储单编号
                oneRow.set("seq",seq++);
            }

            logs.add(logObj);

        }

        return logs;
    }

    /**
     *    长字符串获取摘要
     */
    private static String getShortMsg(String largeMsg) {
        // Anything CommonUtils.isNull rejects becomes an empty string. A 600-character message is
        // cut to its first 512 characters, and a 100-character one is returned as is.
        if (CommonUtils.isNull(largeMsg)) {
            return "";
        }
        return largeMsg.length() > 512 ? largeMsg.substring(0,512) : largeMsg;
    }

    /**
     *  根据结算参数和结算操作初始化日志对象
     */
    public static VMISettleLogInfo buildLogInfoBySettleParam(VMISettleParam settleParam,VMISettleOpEnum settleOp) {
        // The settle date defaults to now. A settledate entry in the parameter map is read as
        // epoch milliseconds, and a non-numeric value throws NumberFormatException. The whole
        // VMISettleParam is serialized as the parameter JSON.
        VMISettleTypeEnum settleType = settleParam.getSettleType();
        Date settleDate = new Date();
        Map<String, String> paramMap = settleParam.getParam();
        if(paramMap != null){
            String settledate = paramMap.get("settledate");
            if(settledate != null){
                settleDate = new Date(Long.parseLong(settledate));
            }
        }
        VMISettleLogInfo logInfo = new VMISettleLogInfo(settleDate, settleType.getValue(),
                                                        settleOp.getValue(), SerializationUtils.toJsonString(settleParam));
        return logInfo;
    }

    /**
     * 初始化时确定包含单据
     */
    public static void addTransferBillInfo(VMISettleLogInfo settleLogInfo,DynamicObject[] settleBills) {
        // Keyed by bill number, so duplicate numbers keep the last id. Any map already on the info
        // is replaced, even by an empty one when no bills are passed.
        Map<String,Long> transferInfo = new HashMap<>(10); //(单号,id)
        if (settleBills != null && settleBills.length > 0) {
            for (int i=0; i < settleBills.length; i++) {
                DynamicObject bill = settleBills[i];
                transferInfo.put( bill.getString("billno"),bill.getLong("id"));
            }
        }
        settleLogInfo.setTransferBillNoAndBillIdMap(transferInfo);
    }

    /**
     * Builds a log for the REVERSE operation. The bill numbers and ids come from the srcbillnumber
     * and srcbillid columns of each record's billentry rows. settleType takes the value from the
     * last record processed, or stays null when there are no records. The lot number array,
     * serialized to JSON, is used as the parameter text.
     */
    public static VMISettleLogInfo buildSettleLog(String[] settleLotNos, DynamicObject[] records) {
        Map<String,Long> transferBillNoAndIdMap = new HashMap<>(10); //(单号,id)

        String settleType = null;
        if (!CommonUtils.isNull(records)) {
            for (DynamicObject bill : records) {
                DynamicObjectCollection billEntrys = bill.getDynamicObjectCollection("billentry");
                settleType = bill.getString("settletype");
                for (int i = 0; i < billEntrys.size(); i++) {
                    DynamicObject row = (DynamicObject) billEntrys.get(i);
                    String billNo = row.getString("srcbillnumber");   //转储单编号
                    long billId = row.getLong("srcbillid");          //转储单id
                    transferBillNoAndIdMap.put(billNo,billId);
                }
            }
        }

        String paramString = SerializationUtils.toJsonString(settleLotNos);
        VMISettleLogInfo settleLogInfo = new VMISettleLogInfo(new Date(), settleType
                ,VMISettleOpEnum.REVERSE.getValue(),paramString);
        settleLogInfo.setTransferBillNoAndBillIdMap(transferBillNoAndIdMap);

        return settleLogInfo;
    }

    /**
     *  添加结算步骤开始
     */
    public static void addStepBegin(VMISettleLogInfo settleLogInfo,String stepName, Date beginTime) {
        // A missing list is created here. The previous last step is closed only when the list
        // already holds two or more steps and that step has no endTime yet. After that, a new step
        // with the given begin time is appended.
        List<Map<String, Object>> stepCostTime = settleLogInfo.getStepCostTime();
        if (stepCostTime == null) {
            stepCostTime = new ArrayList<>(10);
        }

        if (stepCostTime.size() > 1) {
            Map<String, Object> map = stepCostTime.get(stepCostTime.size() - 1);
            if (!map.containsKey("endTime")) {
                Date endTime = new Date();
                map.put("endTime",endTime);
                Date begintime = (Date) map.get("begintime");
                long costTime = endTime.getTime()-begintime.getTime();
                // Cost is in seconds with one decimal, rounded half-up: 1234 ms gives 1.2 and 1250
                // ms gives 1.3.
                map.put("costtime",BigDecimal.valueOf(costTime).divide(BigDecimal.valueOf(1000),1, BigDecimal.ROUND_HALF_UP));
            }
        }

        Map<String, Object> map = new HashMap<>(8);
        map.put("stepname",stepName);
        map.put("begintime", beginTime);
        stepCostTime.add(map);
        settleLogInfo.setStepCostTime(stepCostTime);
    }

    /**
     *  添加结算步骤结束
     */
    public static void addStepEnd(VMISettleLogInfo settleLogInfo,Date endTime) {
        List<Map<String, Object>> stepCostTime = settleLogInfo.getStepCostTime();
        // The list must exist and its last step must hold a begintime; otherwise this throws an
        // exception. Any earlier endTime and costtime on that step are overwritten.
        Map<String, Object> map = stepCostTime.get(stepCostTime.size() - 1);
        map.put("endTime",endTime);
        Date begintime = (Date) map.get("begintime");
        long costTime = endTime.getTime()-begintime.getTime();
        // Same seconds conversion as in addStepBegin, for example 2049 ms gives 2.0.
        map.put("costtime",BigDecimal.valueOf(costTime).divide(BigDecimal.valueOf(1000),1, BigDecimal.ROUND_HALF_UP));
        stepCostTime.set(stepCostTime.size() - 1,map);
        settleLogInfo.setStepCostTime(stepCostTime);
    }
}
