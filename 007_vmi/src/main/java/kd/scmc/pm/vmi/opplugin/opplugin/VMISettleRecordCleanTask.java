/*
 * Deletes old VMI settlement records on a schedule. execute first runs checkParam, which reads the
 * job parameters into shared fields: the organization ids, the settle result filter, the retention
 * days and the base date. It then runs cleanVMISettleRecordByDate, which turns those fields into
 * query filters, collects matching ids, splits them into batches and deletes header and entry rows
 * by fid. Each failed check in checkParam stops the run after a message-center notice; a finished
 * run sends a notice with the matched and deleted counts.
 */
package kd.scmc.pm.vmi.opplugin.opplugin;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.scmc.pm.utils.DateUtil;

/**
 * @Description: VMI 结算记录定时清理任务
 */

public class VMISettleRecordCleanTask extends AbstractTask {
    private Log log = LogFactory.getLog(VMISettleRecordCleanTask.class);

    /**
     * Retention window in days, subtracted from the base date to get the cutoff; the
     * recordsavedays parameter replaces it.
     */
    private int days = 180; //结算记录保存天数,默认180
    /**
     * Passed as the row limit of the id query, so one run deletes at most this many records even
     * when allRecordCount is larger.
     */
    private int maxCount = 10000000;//每次清理的最大数量
    //VMI 结算记录单据
    private String vmiRecordEntity = "pm_vmisettlerecord";
    /**
     * Both tables are deleted with the same ids through their fid column.
     */
    private String vmiRecordHeadTable = "t_pm_vmisrecord";
    private String vmiRecordEntryTable = "t_pm_vmisrecordentry";
    //结算记录单据日期字段
    private String dateFieldKey = "createtime";

    /**
     * 批量提交数量
     */
    private static int BATCH_COUNT = 10000;
    /**
     * Stays null when settleresult is blank, and then no settleresult filter is added.
     */
    private String[] settleResult = null;
    private Long invOrgId;
    private Long purOrgId;
    /**
     * Taken when the task instance is created; a basicdate parameter of type Date or a non-blank
     * String replaces it.
     */
    private Date basicDate = TimeServiceHelper.today();

    /**
     * allRecordCount counts every matching record, while cleanRecordCount counts only the ids
     * fetched under the maxCount limit.
     */
    private int allRecordCount = 0;
    private int cleanRecordCount = 0;


    @Override
    public void execute(RequestContext context, Map<String, Object> parm) throws KDException {
        log.info("VMI结算记录清理开始。" + SerializationUtils.toJsonString(parm));
        if (!checkParam(parm)) {
            return;
        }
        cleanVMISettleRecordByDate();
        log.info("VMI日期清理结束。");
    }

    /**
     * 任务参数校验
     */
    private boolean checkParam(Map<String, Object> parm) {
        if (parm == null || parm.isEmpty()) {
            sendMsgToUser(ResManager.loadKDString("清理VMI结算记录参数为空，请配置参数后再执行清理程序。", "VMISettleRecordCleanTask_0", "scmc-pm-vmi"), false);
            return false;
        }
        Object settleResultString = parm.get("settleresult");
        // The value is split on commas, so "A,B" gives two values for the settleresult in-filter.
        if (StringUtils.isNotBlank(settleResultString)){
            settleResult = settleResultString.toString().split("\\,");
        }
        Object invOrgNoString = parm.get("invorg_no");
        if (StringUtils.isBlank(invOrgNoString)) {
            sendMsgToUser(ResManager.loadKDString("清理VMI结算记录库存组织编码必录，请配置后再执行清理程序。", "VMISettleRecordCleanTask_1", "scmc-pm-vmi"), false);
            return false;
        }
        // The lookup is limited to one key, so the first organization with this number is used.
        List<Object> invOrgPks = QueryServiceHelper.queryPrimaryKeys("bos_org", new QFilter[]{new QFilter("number", QCP.equals, invOrgNoString)}, null, 1);

        if (invOrgPks == null || invOrgPks.isEmpty()) {
            sendMsgToUser(ResManager.loadKDString("清理VMI结算记录库存组织不存在，请检查。", "VMISettleRecordCleanTask_2", "scmc-pm-vmi"), false);
            return false;
        }
        invOrgId = (Long) invOrgPks.get(0);
        Object purOrgNoString = parm.get("purorg_no");
        // The purchasing organization is optional; when it is blank, no org filter is applied.
        if (!StringUtils.isBlank(purOrgNoString)) {
            List<Object> purOrgPks = QueryServiceHelper.queryPrimaryKeys("bos_org", new QFilter[]{new QFilter("number", QCP.equals, purOrgNoString)}, null, 1);
            if (purOrgPks == null || purOrgPks.isEmpty()) {
                sendMsgToUser(ResManager.loadKDString("清理VMI结算记录采购组织不存在，请检查。", "VMISettleRecordCleanTask_3", "scmc-pm-vmi"), false);
                return false;
            }
            purOrgId = (Long) purOrgPks.get(0);
        }
        Object recordSaveDays = parm.get("recordsavedays");
        if (recordSaveDays != null) {
            String recordSaveDaysStr=recordSaveDays.toString();
            if (StringUtils.isNotBlank(recordSaveDaysStr)){
                // Integer.parseInt throws on non-numeric text, and that exception is not turned
                // into a user message.
                days = Integer.parseInt(recordSaveDays.toString());
            }
        }
        Object basicdateObj = parm.get("basicdate");
        if (basicdateObj != null) {
            //基准日期
            if (basicdateObj instanceof Date) {
                basicDate = (Date) basicdateObj;
            } else if (basicdateObj instanceof String) {
                if (StringUtils.isNotBlank(basicdateObj)){
                    try {
                        DateFormat newDataeFormat = new SimpleDateFormat("yyyy-MM-dd");
                        newDataeFormat.setTimeZone(TimeServiceHelper.getSysTimeZone().getTimeZone());
                        basicDate = newDataeFormat.parse(basicdateObj.toString());
                    } catch (ParseException e) {
                        log.error(e.getMessage());
                        sendMsgToUser(ResManager.loadKDString("日期解析错误，请检查后再试。", "VMISettleRecordCleanTask_10", "scmc-pm-vmi"), false);
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * 发送消息中心通知
     *
     * @param success 是否成功
     */
    private void sendMsgToUser(String msg, boolean success) {
        // The notice goes only to the user running the task.
        long currentUserId = UserServiceHelper.getCurrentUserId();
        List<Long> userIDS = new ArrayList<>(5);
        userIDS.add(currentUserId);
        String sucStr = success ? ResManager.loadKDString("自动清理VMI结算记录任务成功", "VMISettleRecordCleanTask_8", "scmc-pm-vmi") : ResManager.loadKDString("自动清理VMI结算记录任务失败", "VMISettleRecordCleanTask_9", "scmc-pm-vmi");
        MessageInfo msgInfo = new MessageInfo();
        msgInfo.setNotifyType(MessageChannels.MC.getNumber());
        msgInfo.setUserIds(userIDS);
        msgInfo.setTitle(sucStr);
        msgInfo.setContent(msg);
        MessageCenterServiceHelper.sendMessage(msgInfo);
    }


    /**
     * 按照单据日期清理VMI结算记录
     */
    private void cleanVMISettleRecordByDate() {
        log.info("VMI结算记录清理开始。");
        // Passing null as the sort key leaves the query unordered, so which ids fall inside the
        // maxCount limit follows no defined order.
        List<List<Long>> needCleanLogIds = getNeedCleanRecordIds(null, maxCount);
        deleteLogPkId(needCleanLogIds);
        sendMsgToUser(String.format(ResManager.loadKDString("VMI结算记录清理成功，共有符合条件的结算记录%1$s单，清理%2$s单。", "VMISettleRecordCleanTask_6", "scmc-pm-vmi"), allRecordCount, cleanRecordCount), true);
        log.info("清理结束。");
    }

    private List<List<Long>> getNeedCleanRecordIds(String orderByKeys, int tops) {
        List<Long> deletePkIDList = new ArrayList<>(8);
        List<QFilter> filters = new ArrayList<>(10);
        filters.add(new QFilter("recorg", QCP.equals, invOrgId));
        Calendar instance = Calendar.getInstance();

        // The cutoff is the normalized base date moved back by days. For example, with the default
        // of 180, records created on or before the date 180 days earlier match.
        instance.setTime(DateUtil.getStartOrEndDate(basicDate, false));
        instance.add(Calendar.DATE, -days);
        filters.add(new QFilter(dateFieldKey, QCP.less_equals, instance.getTime()));
        if (purOrgId != null) {
            filters.add(new QFilter("org", QCP.equals, purOrgId));
        }
        if (settleResult!=null&&settleResult.length>0){
            filters.add(new QFilter("settleresult", QCP.in, settleResult));
        }
        // The first query counts all matches with no limit. The second query reuses the same
        // filters to fetch at most tops ids.
        try (DataSet ids = QueryServiceHelper.queryDataSet(this.getClass().getName(), vmiRecordEntity, "id", filters.toArray(new QFilter[]{}), orderByKeys)) {
            allRecordCount = ids.count("id", false);
        }
        log.info("符合条件的结算记录数：" + allRecordCount);
        try (DataSet ids = QueryServiceHelper.queryDataSet(this.getClass().getName(), vmiRecordEntity, "id", filters.toArray(new QFilter[]{}), orderByKeys, tops)) {
            ids.forEach(value -> deletePkIDList.add(value.getLong("id")));
        }
        // The number of fetched ids, reported in the success notice next to allRecordCount.
        cleanRecordCount = deletePkIDList.size();
        log.info("清理ID数量：" + cleanRecordCount);
        List<List<Long>> partitionList = partition(deletePkIDList, BATCH_COUNT);
        return partitionList;
    }

    public void deleteLogPkId(final List<List<Long>> pks) {
        // A null or empty list deletes nothing.
        if (pks != null && pks.size() > 0) {
            for (List<Long> pkListParameter : pks) {
                // Each id becomes a single-element parameter array for the fid placeholder.
                List<Object[]> deleteList = pkListParameter.stream().map(v -> {
                    return new Object[]{v};
                }).collect(Collectors.toList());
                // Header and entry rows are deleted batch by batch, one executeBatch call per
                // table per batch.
                exeDeleteSql(deleteList, vmiRecordHeadTable);
                exeDeleteSql(deleteList, vmiRecordEntryTable);
            }
        }
    }

    public void exeDeleteSql(List<Object[]> deleteList, String logEntityTableName) {
        // Only the table name is formatted into the SQL text; the id is bound as a parameter.
        String deleteSql = String.format("delete  from  %s  where  fid=?", logEntityTableName);
        DB.executeBatch(DBRoute.of("scm"), deleteSql, deleteList);
    }

    /**
     * Returns subList views of the input list. For example, 25000 ids with a batch size of 10000
     * give batches of 10000, 10000 and 5000. A null list gives an empty result.
     */
    public static <T> List<List<T>> partition(List<T> originalList, int batchSize) {
        List<List<T>> result = new ArrayList<>(16);
        if (originalList == null) {
            return result;
        }
        // The remainder decides whether a final shorter batch is added after the full ones.
        int remainder = originalList.size() % batchSize;
        int number = originalList.size() / batchSize;
        for (int i = 0; i < number; i++) {
            List<T> value = originalList.subList(i * batchSize, (i + 1) * batchSize);
            result.add(value);
        }
        if (remainder > 0) {
            result.add(originalList.subList(number * batchSize, originalList.size()));
        }
        return result;
    }
}
