/*
 * Builds the query pieces for a purchase receiving report. getSelectField returns a fixed,
 * comma-joined select list whose CASE columns flag each delivery-plan row as on time, overdue or
 * unfinished. getFilters turns the report's filter panel into QFilter conditions on organization,
 * material, planned delivery date range, supplier, department, operator group and operator, using
 * getBaseDataPkIds for id lists and getStartOrEndDate for day bounds. The remaining methods look
 * up purchase operator groups by user or by organization and intersect the two lists. All methods
 * are static and share no state.
 */
package kd.scmc.pm.report.helper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.pm.enums.OperatorGrpTypeEnum;

/**
 * 采购接收情况表动态域的方法
 */
public class PurReceivingRptHelper {

    /**
     * 这部分固定放在sql中
     * @return
     */
    public static String getSelectField() {
        // Each alias becomes a result column name. Material is selected through its master id, the
        // same id getFilters compares against.
        List<String> selectorSet = new ArrayList<>();

        selectorSet.add("supplier as entry_supplier");
        selectorSet.add("supplier.name as suppliername");
        selectorSet.add("billentry.material.masterid.id as entry_material");
        selectorSet.add("billentry.material.masterid.name as materialname");
        selectorSet.add("operator as entry_operator");
        selectorSet.add("operatorgroup as entry_operategroup");


        // Each CASE yields 1 or 0 per row, so summing the column counts rows. A row is on time
        // when the header close status is 'B', or the header is 'A' and the row is closed or
        // terminated ('B'), and either nothing was received and no receive date is set, or the
        // receive date is not after the planned delivery date. An open row (all three statuses
        // 'A') counts only when fully received by the planned date. Example: all 'A', planqty 10,
        // planreceiveqty 10, receive date equal to the planned date gives ontimenum 1.
        selectorSet.add(
                "case when (closestatus = 'A' and (billentry.rowclosestatus = 'B' or billentry.rowterminatestatus = 'B') and billentry.purbillentry_deliver.planreceiveqty = 0 and billentry.purbillentry_deliver.planreceivedate is null) " +
                        "or (closestatus = 'B' and billentry.purbillentry_deliver.planreceiveqty = 0 and billentry.purbillentry_deliver.planreceivedate is null) " +
                        "or (closestatus = 'A' and (billentry.rowclosestatus = 'B' or billentry.rowterminatestatus = 'B') and billentry.purbillentry_deliver.planreceivedate <= billentry.purbillentry_deliver.plandeliverdate) " +
                        "or (closestatus = 'B' and billentry.purbillentry_deliver.planreceivedate <= billentry.purbillentry_deliver.plandeliverdate) " +
                        "or (closestatus = 'A' and billentry.rowclosestatus = 'A' and billentry.rowterminatestatus = 'A' and billentry.purbillentry_deliver.planreceivedate <= billentry.purbillentry_deliver.plandeliverdate and billentry.purbillentry_deliver.planreceiveqty >= billentry.purbillentry_deliver.planqty)" +
                        " then 1 else 0 end as ontimenum");

        // Overdue mirrors the on-time rules with the receive date later than the planned delivery
        // date. An open row still needs its full planned quantity received, so an open row
        // received late but short scores 0 here.
        selectorSet.add(
                "case when (closestatus = 'A' and (billentry.rowclosestatus = 'B' or billentry.rowterminatestatus = 'B') and billentry.purbillentry_deliver.planreceivedate > billentry.purbillentry_deliver.plandeliverdate) " +
                        "or (closestatus = 'B'and billentry.purbillentry_deliver.planreceivedate > billentry.purbillentry_deliver.plandeliverdate)" +
                        "or (closestatus = 'A' and billentry.rowclosestatus = 'A' and billentry.rowterminatestatus = 'A' and billentry.purbillentry_deliver.planreceivedate > billentry.purbillentry_deliver.plandeliverdate and billentry.purbillentry_deliver.planreceiveqty >= billentry.purbillentry_deliver.planqty) " +
                        "then 1 else 0 end as overduenum");
        // Only open rows (header, row close and row terminate all 'A') can be unfinished.
        // planreceiveqty below planqty, e.g. 6 of 10, gives 1 whatever the dates.
        selectorSet.add(
                "case when closestatus = 'A' and billentry.rowclosestatus = 'A' and billentry.rowterminatestatus = 'A' and billentry.purbillentry_deliver.planreceiveqty < billentry.purbillentry_deliver.planqty then 1 else 0 end as unfinishnum");



        // The list order fixes the column order of the query result.
        return String.join(",", selectorSet);
    }



    /**根据界面过滤条件筛选出需要的数据
     * @param filterInfo the filter
     * @return the filters
     */
    public static List<QFilter> getFilters(FilterInfo filterInfo) {
        // purorg is a required input, because its primary key is read directly. Every filter list
        // is therefore bound to one organization.
        List<QFilter> filters = new ArrayList<>();

        // 采购组织
        DynamicObject org = filterInfo.getDynamicObject("purorg");
        filters.add(new QFilter("org", "=", org.getPkValue()));
        // 物料
        DynamicObjectCollection materials = filterInfo.getDynamicObjectCollection("material");
        if (materials != null && materials.size() > 0) {
            List<Long> materialIdS = getBaseDataPkIds(materials);
            filters.add(new QFilter("billentry.material.masterid", "in", materialIdS));
        } else {
            // With no material chosen, this condition still drops rows that lack a material master
            // instead of matching every row.
            filters.add(QFilter.isNotNull("billentry.material.masterid"));
        }

        // 交货开始日期
        Date startDate = filterInfo.getDate("startdate");
        // Both bounds are stretched to whole days, from 00:00:00 to 23:59:59. A range whose start
        // and end fall on the same day therefore still includes deliveries planned at any time
        // that day. Both startdate and enddate are required here.
        filters.add(new QFilter("billentry.purbillentry_deliver.plandeliverdate", ">=", getStartOrEndDate(startDate, false)));
        // 交货结束日期
        Date endDate = filterInfo.getDate("enddate");
        filters.add(new QFilter("billentry.purbillentry_deliver.plandeliverdate", "<=", getStartOrEndDate(endDate, true)));
        // 供应商
        DynamicObjectCollection cusColl = filterInfo.getDynamicObjectCollection("supplier");
        List<Long> supplierList = new ArrayList<>(16);

        // getBaseDataPkIds returns null for a missing or empty supplier selection, so this null
        // check is what leaves suppliers unfiltered. Otherwise the ids are copied into
        // supplierList for the IN condition.
        List<Long> cuss = getBaseDataPkIds(cusColl);
        if (cuss != null && cuss.size() > 0) {
            for (int i = 0; i < cuss.size(); i++) {
                supplierList.add(cuss.get(i));
            }
            filters.add(new QFilter("supplier", "in", supplierList));
        }
        // 业务部门
        DynamicObjectCollection bizdepts = filterInfo.getDynamicObjectCollection("dept");
        // Department, operator group and operator conditions are added only when something is
        // selected. An empty selection puts no restriction on that field.
        if (bizdepts != null && bizdepts.size() > 0){
            List<Long> bizdeptsIds = getBaseDataPkIds(bizdepts);
            filters.add(new QFilter("dept", "in", bizdeptsIds));
        }
        //采购组
        DynamicObjectCollection operatorgroups = filterInfo.getDynamicObjectCollection("operategroup");
        if (operatorgroups != null && operatorgroups.size() > 0){
            List<Long> bizoperatorgroupIds = getBaseDataPkIds(operatorgroups);
            filters.add(new QFilter("operatorgroup", "in", bizoperatorgroupIds));
        }

        // 采购员
        DynamicObjectCollection operators = filterInfo.getDynamicObjectCollection("operator");
        if (operators != null && operators.size() > 0){
            List<Long> bizoperatorgroupIds = getBaseDataPkIds(operators);
            filters.add(new QFilter("operator", "in", bizoperatorgroupIds));
        }

        return filters;
    }



    /**获取有效的采购组
     * @param orgGrpList
     * @param userGrpList
     * @return
     */
    public static List<Long> getValidOperatorGroup(List<Long> orgGrpList, List<Long> userGrpList) {
        // The result depends on which list is empty. An empty or null organization list returns
        // the user list as is, possibly null. A non-empty organization list with an empty user
        // list returns null. Otherwise the result is the organization groups that also appear in
        // the user list, in organization order. Example: organization [1, 2, 3] and user [2, 4]
        // give [2]; organization [1] and user [4] give an empty list, not null.
        List<Long> grpList = new ArrayList<>();
        if (orgGrpList != null && orgGrpList.size() != 0) {
            if (userGrpList != null && userGrpList.size() != 0) {
                for (Long orgGrp : orgGrpList) {
                    if (userGrpList.contains(orgGrp)) {
                        grpList.add(orgGrp);
                    }
                }

                return grpList;
            } else {
                return null;
            }
        } else {
            return userGrpList;
        }
    }

    /** 查询当前人的采购组
     * @param userID
     * @return
     */
    public static List<Long> getOperatorGroupByUser(long userID) {
        // Loads bd_operator entries that link this user to purchase-type groups and collects each
        // entry's operatorgrpid. The result is never null; it is empty when nothing matches.
        List<Long> longs = new ArrayList<>();

        QFilter q1 = new QFilter("operatorid", "=", userID);
        QFilter q2 = new QFilter("opergrptype", "=", OperatorGrpTypeEnum.PURCHASEGRP.getValue());

        DynamicObject[] load = BusinessDataServiceHelper.load("bd_operator", "id,operatorid,opergrptype,operatorgrpid", new QFilter[]{q1, q2}, null);
        if (load != null && load.length > 0) {
            for (int i = 0; i < load.length; i++) {
                longs.add(load[i].getLong("operatorgrpid"));
            }
        }
        return longs;
    }


    /**查询当前组织的采购组
     * @param orgId
     * @return
     */
    public static List<Long> getOperatorGroupByOrg(long orgId){
        List<Long> operatorGroupList = null;

        // The base data filter limits bd_operatorgroup to groups available to this organization.
        // The second condition keeps only the purchase group type.
        QFilter q1 = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", Long.valueOf(orgId));
        QFilter q2 = new QFilter("operatorgrouptype", "in", OperatorGrpTypeEnum.PURCHASEGRP.getValue());
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bd_operatorgroup", "id,createorg,operatorgrouptype,enable",new QFilter[]{q1,q2});

        // Returns null rather than an empty list when no group matches. Passed to
        // getValidOperatorGroup as the organization list, that null makes it return the user list
        // unchanged.
        if(map!=null&&map.size()>0) {
            operatorGroupList = new ArrayList<>(map.size());
            for (DynamicObject dyn : map.values()) {
                if (dyn != null) {
                    // Primary keys are cast to Long, so ids must be Long values.
                    operatorGroupList.add((Long) dyn.getPkValue());
                }
            }
        }
        return operatorGroupList;
    }



    /**查询多个组织的采购组
     * @param orgIds 组织id集合
     * @return
     */
    public static List<Long> getOperatorGroupByOrgs(List<Long> orgIds){
        List<Long> operatorGroupList = null;

        // Works like getOperatorGroupByOrg, but the base data filter covers every organization in
        // orgIds. It also returns null when nothing matches.
        QFilter q1 = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", orgIds,true);
        QFilter q2 = new QFilter("operatorgrouptype", "in", OperatorGrpTypeEnum.PURCHASEGRP.getValue());
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bd_operatorgroup", "id,createorg,operatorgrouptype,enable",new QFilter[]{q1,q2});

        if(map!=null&&map.size()>0) {
            operatorGroupList = new ArrayList<>(map.size());
            for (DynamicObject dyn : map.values()) {
                if (dyn != null) {
                    operatorGroupList.add((Long) dyn.getPkValue());
                }
            }
        }
        return operatorGroupList;
    }



    /**获取基础资料的pkId集合
     * @param col 资料集合
     * @return
     */
    public static List<Long> getBaseDataPkIds(DynamicObjectCollection col) {
        // Returns null, not an empty list, for a null or empty collection. Each element's primary
        // key is cast to Long.
        List<Long> pkIds = null;
        if (col != null && col.size() >= 1) {
            pkIds = new ArrayList<>(col.size());
            for (int i = 0; i < col.size(); i++) {
                DynamicObject baseData = (DynamicObject) col.get(i);
                pkIds.add((Long) baseData.getPkValue());
            }
        }
        return pkIds;
    }

    /**
     * 获取开始/结束日期（yyyy-MM-dd 23:59:59 || yyyy-MM-dd 00:00:00）
     * @param date
     * @param isEnd
     * @return
     */
    public static Date getStartOrEndDate(Date date, boolean isEnd) {
        // Uses the default time zone. The date keeps its day and gets hour, minute and second set
        // to 00:00:00 for a start bound or 23:59:59 for an end bound. For example, 14:30:12
        // becomes 23:59:59 on the same day.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        if (isEnd) {
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
        } else {
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
        }
        return cal.getTime();
    }


}
