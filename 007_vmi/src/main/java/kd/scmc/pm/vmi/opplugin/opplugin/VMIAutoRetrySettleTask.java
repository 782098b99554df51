/*
 * Retries failed VMI settlements as a scheduled job. execute checks the job parameters and builds
 * filters for settlement records: organisations, a creation-date window, failed result, and
 * nonzero bill ids. It then groups the matching rows by settlement lot number into
 * VirtualBillMapping objects. Lots whose invoice or purchase-in bills no longer exist in the
 * database are dropped, chunk by chunk. The remaining lot numbers go to VMISettleRetryService, and
 * the current user gets a message with the counts. Along the way, each chunk map and each
 * per-entity id set is changed in place.
 */
package kd.scmc.pm.vmi.opplugin.opplugin;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.scmc.pm.utils.DateUtil;
import kd.scmc.pm.vmi.business.service.settle.VMISettleRetryService;
import kd.scmc.pm.vmi.common.enums.VMISettleResultEnum;
import kd.scmc.pm.vmi.common.utils.CommonUtil;

/**
 * VMI定时重试结算功能
 *
 */
public class VMIAutoRetrySettleTask  extends AbstractTask{

    private Log log = LogFactory.getLog(VMIAutoRetrySettleTask.class);

    /**
     * Holds parse state and is used only to read the optional basisday parameter in yyyy-MM-dd
     * form.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

    @Override
    public void execute(RequestContext context, Map<String, Object> parm) throws KDException {

        log.info("VMI自动重试结算参数信息" + parm);
        // 校验参数的有效性
        if (!checkEffectiveParam(parm)){
            // checkEffectiveParam has already sent the failure message, so the run just stops.
            return;
        }
        // 获取VMI重试结算的条件
        List<QFilter> qfilters = getVMIRetrySettleFilter(parm);

        // This set is empty when no record matches or every lot was dropped. retrySettle then
        // returns null, and no result message is sent.
        HashSet<String> settleLotSet = this.queryVMISRAndGetSettleLotNo(qfilters);
        // 重试结算
        OperationResult retryOpR = this.retrySettle(settleLotSet);
        // 发送消息
        this.sendSettleResultToUser(retryOpR);
    }

    /**
     * 重试结算
     * @param settleLotSet 结算批次号集合
     * @return 结算结果
     */
    private OperationResult retrySettle(HashSet<String> settleLotSet) {
        // Without lots the retry service is never called. The null result tells
        // sendSettleResultToUser to stay silent.
        if (settleLotSet == null || settleLotSet.isEmpty()){
            return null;
        }
        return VMISettleRetryService.retrySettle(settleLotSet.toArray(new String[0]));
    }

    /**
     * 发送结算结果消息给用户
     * @param retryOpR 重试结算结果
     */
    private void sendSettleResultToUser(OperationResult retryOpR) {
        if (retryOpR == null){
            return;
        }
        // 总的单据数量
        int billCount = retryOpR.getBillCount();
        // 成功的单据
        List<Object> successPkIds = retryOpR.getSuccessPkIds();
        // Failures are derived as total minus successes. For example, a bill count of 5 with 3
        // success ids reports 2 failed.
        int succeccCount = successPkIds.size();
        String msg = String.format(ResManager.loadKDString("VMI重试结算调度作业，重试%1$s单，成功%2$s单，失败%3$s单，如有失败请查看VMI结算记录结算详情。","VMIAutoRetrySettleTask_9","scmc-pm-vmi",new Object[0]),billCount,succeccCount,(billCount-succeccCount));
        this.sendMsgToUser(msg,true);
    }

    /**
     * 查询VMI结算记录并且获取结算记录对应的批次号
     * @param qfilters 结算记录的过滤条件，即过滤VMI结算记录
     * @return 结算批次号集合
     */
    private HashSet<String> queryVMISRAndGetSettleLotNo(List<QFilter> qfilters) {
        // Stays empty if there are no filters, so execute skips the retry.
        HashSet<String> settleLotSet = new HashSet<>(10);
        if (qfilters == null || qfilters.size() == 0){
            return settleLotSet;
        }
        // 1、查询有效的结算记录信息
        Map<String, VMIAutoRetrySettleTask.VirtualBillMapping> recordMap;
        // try-with-resources closes the DataSet when the block ends, so buildVMIInfoMap must read
        // every row inside it.
        try (DataSet recordDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pm_vmisettlerecord",
                this.getQueryVMISRFieldKeys(), qfilters.toArray(new QFilter[qfilters.size()]),
                "billentry.srcbillform,settlelotno")) {
            // 2、遍历结算记录，组装成批次号与虚拟的源单与虚拟的源单体id之间的对应关系
            recordMap = this.buildVMIInfoMap(recordDataSet);
        }
        // With no matching records there is nothing to check against the bill tables.
        if (recordMap.isEmpty()){
            return settleLotSet;
        }
        // 3、分批剔除发票、入库单在库中已不存在的结算批次
        List<Map<String,VirtualBillMapping>> partition=CommonUtil.partition(recordMap,100);
        for (int i=0;i<partition.size();i++){
            Map<String,VirtualBillMapping> oneBatch=partition.get(i);
            HashSet<String> resultSet = this.canRetrySettleLot(oneBatch);
            // The results of the chunks are combined. Lots never repeat across chunks because they
            // come from one map's keys.
            settleLotSet.addAll(resultSet);
        }
        return settleLotSet;
    }

    /**
     * 判断该批结算批次记录的发票、入库单中是否存在库中已不存在的单据
     * @param oneBatch 一批结算批次记录
     * @return 可以重试结算的结算批次号集合
     */
    private HashSet<String> canRetrySettleLot(Map<String, VirtualBillMapping> oneBatch) {
        HashSet<String> result = new HashSet<>(10);
        // 获取所有的实体和单号集合
        Map<String, HashSet<Long>> entityAndBillIdMap = getEntityAndBillIdMap(oneBatch);
        // 唯一标识----发票、入库单唯一标识（entity,billId）
        Map<String,HashSet<Long>> invalidBillIds = this.queryVirBill(entityAndBillIdMap);
        // 过滤、判定逻辑
        // 1.遍历所有的批次，判定所有的发票、入库单，如果错误集合中包含则剔除该批次
        // 2.整理剩余结果
        Iterator<Map.Entry<String, VMIAutoRetrySettleTask.VirtualBillMapping>> iterator = oneBatch.entrySet().iterator();
        while (iterator.hasNext()){
            Map.Entry<String, VMIAutoRetrySettleTask.VirtualBillMapping> entry = iterator.next();
            VirtualBillMapping value = entry.getValue();
            String invEntity = value.getInvEntity();
            List<Long> invBillIds = value.getInvBillIds();
            String purinEntity = value.getPurinEntity();
            List<Long> purInBillIds = value.getPurInBillIds();
            // A lot whose entity was never set looks up the null key. queryVirBill puts all of
            // that key's ids there, so such a lot counts as invalid and is removed.
            HashSet<Long> invalidInvBillIds = invalidBillIds.get(invEntity);
            HashSet<Long> invalidPurinBillIds = invalidBillIds.get(purinEntity);
            if((invalidInvBillIds != null && !invalidInvBillIds.isEmpty() && this.hasInvalidBillId(invBillIds,invalidInvBillIds))
                || (invalidPurinBillIds != null && !invalidPurinBillIds.isEmpty() && this.hasInvalidBillId(purInBillIds,invalidPurinBillIds))){
                 // Removing through the iterator changes the chunk map itself; whatever keys are
                 // left are the lots that can be retried.
                 iterator.remove();
            }
        }
        result.addAll(oneBatch.keySet());
        return result;
    }

    /**
     * 是否包含无效的源单id
     * @param virBillIds 虚拟的源单id
     * @param invalidBillIds 错误数据
     * @return true 表示包含无效数据
     */
    private boolean hasInvalidBillId(List<Long> virBillIds, HashSet<Long> invalidBillIds) {
        // A lot with no ids on one side cannot be invalid on that side.
        if (virBillIds == null || virBillIds.isEmpty()){
            return false;
        }
        // The loop stops at the first id found in the invalid set.
        for (Long virBillId : virBillIds) {
            if (invalidBillIds.contains(virBillId)){
                return true;
            }
        }
        return false;
    }

    /**
     *
     * @param entityAndBillIdMap 所有的结算记录里的源单信息key-源单实体，value-源单id
     * @return 库中不存在的源单信息（实体为空时其下的源单id全部视为无效）
     */
    private Map<String, HashSet<Long>> queryVirBill(Map<String, HashSet<Long>> entityAndBillIdMap){
        Map<String, HashSet<Long>> result = new HashMap<>(10);
        for (Map.Entry<String, HashSet<Long>> entry :entityAndBillIdMap.entrySet()){
            String entity = entry.getKey();
            HashSet<Long> billIds = entry.getValue();
            // A blank key can only be null here, because VirtualBillMapping ignores blank
            // entities. All its ids are reported as invalid.
            if (StringUtils.isBlank(entity)){
                // 空的实体下的数据都直接找出来，而后在外面用不到的key就不会参与过滤
                result.put(entity,billIds);
                continue;
            }
            // One query per entity, filtering by every collected id.
            QFilter filter = new QFilter("id","in",billIds);
            DynamicObjectCollection id = QueryServiceHelper.query(entity, "id", new QFilter[]{filter});
            // 库中存在的发票、入库单id集合
            List<Long> billIds4DB = new ArrayList<>((int)(id.size()/0.75+1));
            id.forEach(dym->billIds4DB.add(dym.getLong("id")));
            // 求差集
            billIds.removeAll(billIds4DB);
            // Fully found entities are left out, which keeps lookups in canRetrySettleLot null for
            // them.
            if (!billIds.isEmpty()){
                result.put(entity,billIds);
            }
        }
        return result;
    }

    /**
     * 获取结算记录源单的所有的实体与源单id
     * @param oneBatch 结算记录
     * @return key:实体，value:源单id。数据的唯一性，entityname-> 100001
     */
    private Map<String, HashSet<Long>> getEntityAndBillIdMap(Map<String, VirtualBillMapping> oneBatch) {
        Map<String,HashSet<Long>> entityAndBillIdMap = new HashMap<>(10);
        if (oneBatch == null || oneBatch.isEmpty()){
            return entityAndBillIdMap;
        }
        for (VirtualBillMapping mapping: oneBatch.values()){
            String invEntity = mapping.getInvEntity();
            List<Long> invBillIds = mapping.getInvBillIds();
            List<Long> purInBillIds = mapping.getPurInBillIds();
            String purinEntity = mapping.getPurinEntity();
            // Invoice and purchase-in ids are pooled by entity name. If both sides use the same
            // entity, they share one set. The HashSet removes duplicates across lots.
            HashSet<Long> allInvBillIds = entityAndBillIdMap.get(invEntity);
            if (allInvBillIds ==null){
                allInvBillIds = new HashSet<>(10);
            }
            // The id lists are never null for mappings built by buildVMIInfoMap, since each row
            // adds one id to each list.
            allInvBillIds.addAll(invBillIds);
            entityAndBillIdMap.put(invEntity,allInvBillIds);

            HashSet<Long> allPurInBillIds = entityAndBillIdMap.get(purinEntity);
            if (allPurInBillIds ==null){
                allPurInBillIds = new HashSet<>(10);
            }
            allPurInBillIds.addAll(purInBillIds);
            entityAndBillIdMap.put(purinEntity,allPurInBillIds);
        }
        return entityAndBillIdMap;
    }

    /**
     * 校验参数的有效性
     * @param parm 参数
     * @return true 表示有效
     */
    private boolean checkEffectiveParam(Map<String, Object> parm){
        // Every failure branch messages the user and returns false, so execute ends before any
        // query.
        if (parm == null || parm.isEmpty()){
            this.sendMsgToUser(ResManager.loadKDString("VMI自动重试结算参数信息为空，无法进行VMI重试结算。","VMIAutoRetrySettleTask_1","scmc-pm-vmi",new Object[0]),false);
            return false;
        }
        // 库存组织
        String invOrgNumber = (String) parm.get("invorg_no");
        // Inventory organisation is required and must match a bos_org number.
        if (StringUtils.isBlank(invOrgNumber)){
            this.sendMsgToUser(ResManager.loadKDString("VMI自动重试结算库存组织为空。","VMIAutoRetrySettleTask_2","scmc-pm-vmi",new Object[0]),false);
            return false;
        }
        DynamicObject invOrg = BusinessDataServiceHelper.loadSingleFromCache("bos_org",
                new QFilter[] { new QFilter("number", "=", invOrgNumber) });
        if (invOrg == null){
            this.sendMsgToUser(ResManager.loadKDString("VMI自动重试结算库存组织不存在。","VMIAutoRetrySettleTask_3","scmc-pm-vmi",new Object[0]),false);
            return false;
        }
        // 采购组织
        String purOrgNo = (String)parm.get("purorg_no");
        // Purchase organisation is optional. It is only checked when given.
        if (StringUtils.isNotBlank(purOrgNo)){
            DynamicObject purOrg = BusinessDataServiceHelper.loadSingleFromCache("bos_org",
                    new QFilter[] { new QFilter("number", "=", purOrgNo) });
            if (purOrg == null){
                this.sendMsgToUser(ResManager.loadKDString("VMI自动重试结算采购组织不存在。","VMIAutoRetrySettleTask_4","scmc-pm-vmi",new Object[0]),false);
                return false;
            }
        }
        // 提前天数
        Object beforebasisdaysObj = parm.get("beforebasisdays");
        try {
            // A missing lead-day value is valid; getVMIRetrySettleFilter then uses 7.
            if (beforebasisdaysObj == null){
                return true;
            }
            // Non-integer text throws here and is reported by the catch below as a wrong setting.
            int beforedays = Integer.parseInt(beforebasisdaysObj.toString());
            // Allowed range is 0 to 30 inclusive.
            if (beforedays > 30 || beforedays < 0){
                this.sendMsgToUser(ResManager.loadKDString("VMI自动重试结算的提前天数必录，且控制在0到30天之间。","VMIAutoRetrySettleTask_5","scmc-pm-vmi",new Object[0]),false);
                return false;
            }
        }catch (Exception e){
            this.sendMsgToUser(ResManager.loadKDString("VMI自动重试结算的提前天数设置错误，请修改后再试。","VMIAutoRetrySettleTask_6","scmc-pm-vmi",new Object[0]),false);
            return false;
        }

        return true;
    }

    /**
     * 获取VMI结算记录的查询字段
     * @return 字段
     */
    protected String getQueryVMISRFieldKeys(){
        // The aliases must match the column names read in buildVMIInfoMap. This method is
        // protected so subclasses can change the selected fields.
        return "id,settlelotno,billentry.purinbillentity as purinbillentity,billentry.purinbillid as purinbillid,billentry.invbillentity as invbillentity " +
               ",billentry.invbillid as invbillid";
    }
    /**
     * 构建VMI批次的结算记录信息，即按结算批次汇总的简单数据模型
     * @param recordDataSet 记录信息
     * @return key为批次，value为虚拟源单信息（发票、入库单集合）
     */
    private Map<String,VMIAutoRetrySettleTask.VirtualBillMapping> buildVMIInfoMap(DataSet recordDataSet) {
        // Each row is one billentry line. Rows with the same lot number merge into one mapping.
        Map<String,VMIAutoRetrySettleTask.VirtualBillMapping> recordMap = new HashMap<>(10);
        for (Row row : recordDataSet){
            String settleLotNo = row.getString("settlelotno");
            VMIAutoRetrySettleTask.VirtualBillMapping virtualBillMapping = recordMap.get(settleLotNo);
            if (virtualBillMapping == null ){
                virtualBillMapping = new VMIAutoRetrySettleTask.VirtualBillMapping();
            }
            String purInEntity = row.getString("purinbillentity");
            Long purInbillId = row.getLong("purinbillid");
            String invEntity = row.getString("invbillentity");
            Long invBillId = row.getLong("invbillid");
            // The setters skip blank values, so the last non-blank entity seen for a lot is kept.
            // Each lot thus holds one invoice entity and one purchase-in entity.
            virtualBillMapping.setInvEntity(invEntity);
            virtualBillMapping.setPurinEntity(purInEntity);
            // The lists are ArrayLists and may repeat an id. For example, two rows of lot L with
            // invoice ids 10 and 11 give [10, 11].
            virtualBillMapping.addInvBillId(invBillId);
            virtualBillMapping.addPurInBillId(purInbillId);
            recordMap.put(settleLotNo,virtualBillMapping);
        }

        return recordMap;
    }
    /**
     * 构建VMI重试结算的条件
     * @param parm 参数信息
     * @return 条件
     */
    protected List<QFilter> getVMIRetrySettleFilter(Map<String, Object> parm){
        // 库存组织
        String invOrgNumber = (String) parm.get("invorg_no");
        // 采购组织
        String purOrgNumber = (String)parm.get("purorg_no");
        List<QFilter> qfilters = new ArrayList<>(16);
        // Purchase organisation filters on org.number, while inventory organisation filters on
        // recorg.number.
        if (StringUtils.isNotBlank(purOrgNumber)){
            qfilters.add(new QFilter("org.number" , "=", purOrgNumber));
        }
        if (StringUtils.isNotBlank(invOrgNumber)){
            QFilter invOrgFilter = new QFilter("recorg.number" , "=", invOrgNumber);
            qfilters.add(invOrgFilter);
        }
        // 当前日期
        Date basisday = TimeServiceHelper.today();
        Object basisdayObj = parm.get("basisday");
        if (basisdayObj != null ){
            try {
                basisday = sdf.parse(basisdayObj.toString());
            } catch (ParseException e) {
                // A bad date aborts the run with an exception, unlike the validation failures,
                // which only send a message.
                throw new KDBizException(ResManager.loadKDString("解析日期错误。","VMIAutoRetrySettleTask_10","scmc-pm-vmi",new Object[0]));
            }
        }

        // 7天
        int beforeCurrnetDatas = 7;
        Object beforebasisdaysObj = parm.get("beforebasisdays");
        if (beforebasisdaysObj != null){
            // 参数校验时已校验过提前天数的格式
            beforeCurrnetDatas = Integer.parseInt(beforebasisdaysObj.toString());
            if (beforeCurrnetDatas > 30){
                beforeCurrnetDatas = 7;
            }
        }
        // 结算记录的日期过滤条件：创建（结算）日期不晚于基准日期，并且不早于提前天数的日期
        Date endOfDay = DateUtil.getEndOfDay(basisday);
        QFilter endOfDataFilter = new QFilter("createtime","<=",endOfDay);
        qfilters.add(endOfDataFilter);
        // 切换时间
        Calendar instance = Calendar.getInstance();
        instance.setTime(endOfDay);
        instance.add(Calendar.DAY_OF_MONTH,-beforeCurrnetDatas);
        Date startOfDay = DateUtil.getStartOfDay(instance.getTime());
        QFilter startOfDataFilter = new QFilter("createtime",">=",startOfDay);
        qfilters.add(startOfDataFilter);
        // 结算失败
        qfilters.add(new QFilter("settleresult","=", VMISettleResultEnum.SETTLEFAIL.getValue()));
        // 采购入库单id与发票id都不能为0
        qfilters.add(new QFilter("billentry.purinbillid", "!=",0L));
        qfilters.add(new QFilter("billentry.invbillid", "!=",0L));
        return qfilters;
    }

    /**
     * 发送消息给执行人
     * @param content 内容
     * @param success 是否成功
     */
    private void sendMsgToUser(String content,boolean success) {
        // The message goes only to the user the job runs as.
        long currentUserId = UserServiceHelper.getCurrentUserId();
        List<Long> userIDS = new ArrayList<>(5);
        userIDS.add(currentUserId);
        String sucStr = "";
        // The title reflects success or failure; the content carries the detail or counts.
        if (success){
            sucStr = ResManager.loadKDString("自动重试结算任务成功。","VMIAutoRetrySettleTask_7","scmc-pm-vmi",new Object[0]);
        }else {
            sucStr = ResManager.loadKDString("自动重试结算任务失败。","VMIAutoRetrySettleTask_8","scmc-pm-vmi",new Object[0]);
        }
        MessageInfo msgInfo = new MessageInfo();
        // The message is sent through the message-center channel.
        msgInfo.setNotifyType(MessageChannels.MC.getNumber());
        msgInfo.setUserIds(userIDS);
        msgInfo.setTitle(sucStr);
        msgInfo.setContent(content);
        MessageCenterServiceHelper.sendMessage(msgInfo);
    }

    /**
     * 虚拟的源单信息
     */
    static class VirtualBillMapping{

        // 发票id
        List<Long> invBillIds;
        // 入库单id
        List<Long> purInBillIds;
        // 发票单头实体
        String invEntity;
        // 入库单单头实体
        String purinEntity;

        public String getInvEntity() {
            return invEntity;
        }

        /**
         * Blank values are ignored, so a later row with no entity cannot erase one set earlier.
         */
        public void setInvEntity(String invEntity) {
            if(!StringUtils.isBlank(invEntity)){
                this.invEntity = invEntity;
            }
        }

        public String getPurinEntity() {
            return purinEntity;
        }

        public void setPurinEntity(String purinEntity) {
            if(!StringUtils.isBlank(purinEntity)){
                this.purinEntity = purinEntity;
            }
        }

        /**
         * The list is created on first add, so the getter returns null until an id has been added.
         */
        public void addInvBillId(Long invBillId){
            if (invBillIds == null){
                invBillIds = new ArrayList<>(5);
            }
            invBillIds.add(invBillId);
        }

        public void addPurInBillId(Long purInBillId){
            if (purInBillIds == null){
                purInBillIds = new ArrayList<>(5);
            }
            purInBillIds.add(purInBillId);
        }

        /**
         * Returns the live list, not a copy, and is null if no id was ever added.
         */
        public List<Long> getInvBillIds() {
            return invBillIds;
        }

        public List<Long> getPurInBillIds() {
            return purInBillIds;
        }
    }
}
