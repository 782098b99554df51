/*
 * Static helpers for reports that span several organisations. They turn filter values into id
 * lists, build base-data and operator-group conditions, and read the row behind a clicked report
 * link. In getOrgGrpIsolationQfilter, per-organisation and per-user group lookups feed
 * getValidOperatorGroup, and the resulting operatorgroup conditions are ORed across organisations.
 * The foperatorgroupisolate parameter, read for each organisation, decides between limiting to the
 * current user's groups and allowing all of that organisation's groups. Lookups go through
 * BusinessDataServiceHelper.loadFromCache, and several of them return null instead of an empty
 * list when nothing matches.
 */
package kd.scmc.pmp.report.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.scmc.pm.enums.OperatorGrpTypeEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.IReportListModel;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.pm.business.helper.AppParameterHelper;
import kd.scmc.pmp.business.helper.OperGrpHelper;

/**
 * <p>Description：处理多组织</p>
 */
public class MultiOrgHelper {
    /**
     * Property holding the referenced record in a multi-select base-data entry. getAllOrg appends
     * "_id" to read that record's id directly from the entry.
     */
    public static final String F_BASEDATAID = "fbasedataid";

    /**
     * 查询基础资料
     */
    public static QFilter getBaseDataFilter(String entityID, List<Long> orgIdList) {
        return BaseDataServiceHelper.getBaseDataFilter(entityID, orgIdList, true);
    }

    /**
     * 获取所有的组织
     */
    public static List<Long> getAllOrg(Object org,boolean isQuery){
        List<Long> listOrgId = new ArrayList<>();
        // A single organisation object gives its primary key. A collection gives one id per row,
        // read from "id" when isQuery is true and from fbasedataid_id otherwise. Any other value,
        // including null, gives an empty list.
        if (org instanceof DynamicObject) {
            DynamicObject orgObj = (DynamicObject) org;
            listOrgId.add((Long) orgObj.getPkValue());
        } else if (org instanceof DynamicObjectCollection) {
            for (DynamicObject dynamicObject : (DynamicObjectCollection) org) {
                listOrgId.add(dynamicObject.getLong(isQuery ? "id" : MultiOrgHelper.F_BASEDATAID + "_id"));
            }
        }
        return listOrgId;
    }

    /**
     * 获取需要查询的数据
     */
    public static List<Long> getBaseDataLongIds(IReportView view, String col) {
        return getBaseDataIds(view,col);
    }

    private static <T> List<T> getBaseDataIds(IReportView view, String col) {
        // Reads the multi-select collection named col from the report view's current data entity.
        DynamicObjectCollection dys = view.getModel().getDataEntity(true).getDynamicObjectCollection(col);
        return getBaseDataIds(dys);
    }

    public static <T> List<T> getBaseDataIds(DynamicObjectCollection dys) {
        List<T> ids = new ArrayList<>(20);
        if (dys != null) {
            for (DynamicObject dy : dys) {
                // The cast is unchecked, so T is whatever the caller expects; getBaseDataLongIds
                // relies on the keys being Long. Every entry must have fbasedataid set.
                ids.add((T) dy.getDynamicObject(F_BASEDATAID).getPkValue());
            }
        }
        return ids;
    }

    /**
     * 获取报表数据
     */
    public static DynamicObject getRptRowData(HyperLinkClickEvent e) {
        // The event source must be a ReportList, and the event's row index selects the row from
        // its model.
        ReportList reportList = (ReportList) e.getSource();
        IReportListModel reportModel = reportList.getReportModel();
        DynamicObject rowData = reportModel.getRowData(e.getRowIndex());
        return rowData;
    }

    /**
     * Collects the purchase operator groups that the base-data filter makes visible to the given
     * organisations; returns null when none are found.
     */
    public static List<Long> getOperatorGroupByOrg(List<Long> allOrg) {
        List<Long> operatorGroupList = null;
        QFilter q1 = BaseDataServiceHelper.getBaseDataFilter(
                "bd_operatorgroup", allOrg,true);
        QFilter q2 = new QFilter("operatorgrouptype", "in", OperatorGrpTypeEnum.PURCHASEGRP.getValue());
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bd_operatorgroup",
                "id,createorg,operatorgrouptype,enable",
                new QFilter[] { q1, q2 });
        if (map != null && map.size() > 0) {
            operatorGroupList = new ArrayList<>(map.size());
            for (DynamicObject dyn : map.values()) {
                if (dyn != null) {
                    operatorGroupList.add((Long) dyn.getPkValue());
                }
            }
        }
        return operatorGroupList;
    }

    public static QFilter getOrgGrpQfilter(List<Long> listOrgId) {
        List<Long> orgGrpList = MultiOrgHelper.getOperatorGroupByOrg(listOrgId);
        QFilter q = new QFilter("id", "in", orgGrpList);
        return q;
    }

    /**
     * @param userId  当前登陆人
     */
    public static QFilter getOrgGrpQfilter(List<Long> listOrgId, Long userId) {
        List<Long> orgGrpList = new ArrayList<>();
        QFilter q = null;
        // For each organisation, isolation adds only the groups OperGrpHelper finds for the
        // current user, and otherwise all of that organisation's purchase groups. Ids from all
        // organisations go into one in-condition without removing duplicates.
        for (Long orgID : listOrgId) {
            Object operatorGroupIsolate = AppParameterHelper.getPmAppParameter(orgID, "foperatorgroupisolate");
            if (operatorGroupIsolate instanceof Boolean && (Boolean)operatorGroupIsolate){
                Set<Long> userIDs = new HashSet<>();
                userIDs.add(userId);
                orgGrpList.addAll(OperGrpHelper.getOperatorGroupByUser(orgID, userIDs));
            }else {
                List<Long> purGrpList = PurHistoricalPriceRptHelper.getOperatorGroupByOrg(orgID);
                if (purGrpList != null) {
                    orgGrpList.addAll(purGrpList);
                }
            }
        }
        q = new QFilter("id", "in", orgGrpList);
        return q;
    }

    /**
     * 获取操作组
     */
    public static List<Long> getOperatorGroupByUser(long userID) {
        // Groups of the user's sales-type operator records that are not invalid, read from
        // operatorgrpid; returns null when none are found.
        List<Long> operatorGroupList  = null;
        QFilter q1 = new QFilter("operatorid", "=", userID);
        QFilter q2 = new QFilter("opergrptype", "=", OperatorGrpTypeEnum.SALEGRP.getValue());
        QFilter q3 = new QFilter("invalid","=",false);
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bd_operator",
                "id,operatorid,opergrptype,operatorgrpid",
                new QFilter[] { q1, q2,q3 });
        if (map != null && map.size() > 0) {
            operatorGroupList  = new ArrayList<>(map.size());
            for (DynamicObject dyn : map.values()) {
                if (dyn != null) {
                    operatorGroupList.add((Long) dyn.getLong("operatorgrpid"));
                }
            }
        }
        return operatorGroupList;
    }

    /**
     * 获取组织对应的操作组
     * @param orgId 组织id
     * 单组织提取
     */
    public static List<Long> getOperatorGroupByOrg(long orgId) {
        // Single-organisation lookup restricted to sales operator groups; returns null when none
        // are found.
        List<Long> operatorGroupList  = null;
        QFilter q1 = BaseDataServiceHelper.getBaseDataFilter(
                "bd_operatorgroup",orgId);
        QFilter q2 = new QFilter("operatorgrouptype", "=", OperatorGrpTypeEnum.SALEGRP.getValue());
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bd_operatorgroup",
                "id,createorg,operatorgrouptype,enable",
                new QFilter[] { q1, q2 });
        if (map != null && map.size() > 0) {
            operatorGroupList  = new ArrayList<>(map.size());
            for (DynamicObject dyn : map.values()) {
                if (dyn != null) {
                    operatorGroupList.add((Long) dyn.getPkValue());
                }
            }
        }
        return operatorGroupList;
    }

    /**
     * 获取可用的操作组
     * @param orgGrpList 组织的操作组
     * @param userGrpList 当前登陆人的操作组
     */
    public static List<Long> getValidOperatorGroup(List<Long> orgGrpList,List<Long> userGrpList) {
        // With no organisation groups, the user's list is returned as given, possibly null. With
        // organisation groups but no user groups, the result is null. Otherwise it keeps the
        // organisation groups the user also has, in organisation order; for example, organisation
        // [1,2,3] and user [2,3,4] give [2,3].
        List<Long> grpList = new ArrayList<>();
        if (orgGrpList==null || orgGrpList.size() == 0){
            return userGrpList;
        }else {
            if (userGrpList == null || userGrpList.size() == 0){
                return null;
            }else {
                for (Long orgGrp : orgGrpList) {
                    if (userGrpList.contains(orgGrp)) {
                        grpList.add(orgGrp);
                    }
                }
            }
        }
        return grpList;
    }

    /**
     * 操作组相互隔离时过滤(实现数据量级过滤)
     * @param listOrgId  列表行组织
     * @param userId    当前用户ID
     */

    public static QFilter getOrgGrpIsolationQfilter(List<Long> listOrgId,Long userId) {
        QFilter q = null;
        QFilter temp = null;
        // The user's groups are looked up once, outside the loop, and reused for every
        // organisation.
        List<Long> userGrpList = getOperatorGroupByUser(userId);
        for (Long orgID : listOrgId) {
            List<Long> orgGrpList = getOperatorGroupByOrg(orgID);
            Object operatorGroupIsolate = AppParameterHelper.getPmAppParameter(orgID, "foperatorgroupisolate");
            if (operatorGroupIsolate instanceof Boolean && (Boolean)operatorGroupIsolate){
                //如果独立 则取交集；
                List<Long> grpList = getValidOperatorGroup(orgGrpList,userGrpList);
                // An empty or null intersection falls back to the condition operatorgroup = 0.
                if (grpList != null && grpList.size() > 0){
                    QFilter q2 = new QFilter("operatorgroup", "in", grpList);
                    temp = q2;
                }else {
                    QFilter q3 = new QFilter("operatorgroup", "=", 0);
                    temp = q3;
                }
            }else {
                if((orgGrpList != null && orgGrpList.size() > 0)){
                    // Without isolation, 0 is added so rows with operatorgroup 0 pass as well as
                    // the organisation's groups. This modifies the list that getOperatorGroupByOrg
                    // returned.
                    orgGrpList.add(0L);
                    QFilter q4 = new QFilter("operatorgroup", "in", orgGrpList);
                    temp = q4;
                }else {
                    QFilter q5 = new QFilter("operatorgroup", "=", 0);
                    temp = q5;
                }

            }
            //应对多组织情况
            if (q==null) {
                q = temp;
            }else {
                q.or(temp);
            }
        }
        return q;
    }

    /**
     * 获取多选基础资料的主档id: the master ids of the records a report filter's multi-select field gives (a record's own
     * id where it names no master)
     */
    public static Object[] getMasterIds(DynamicObjectCollection dys) {
        List<Object> ids = new ArrayList<>(20);
        for (DynamicObject basedata : dys) {
            // A masterid that is an object gives its key, a null or 0 masterid gives the record's
            // own key, and any other value is used as is.
            Object master = basedata.get("masterid");
            ids.add(master instanceof DynamicObject ? ((DynamicObject) master).getPkValue()
                    : master == null || Long.valueOf(0L).equals(master) ? basedata.getPkValue() : master);
        }
        return ids.toArray();
    }
}
