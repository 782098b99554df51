/*
 * Builds the query pieces for a purchase order line report: a comma-joined select list of header
 * fields, aliased entry fields and CASE expressions that turn stored codes into display text, plus
 * lists of QFilter conditions built from filter values that arrive either as a FilterInfo or as a
 * parameter map. Both filter paths add the same date range, optional "in" conditions, bill type,
 * status sub-filters and two non-null material conditions. They differ in how org is matched (one
 * org by equality, or a collection by "in") and in how supplier is matched (by pk, or by master
 * id). Separate helpers look up purchase operator groups by org or by user, and intersect the two
 * lists. Every method is static and no state is held between calls.
 */
package kd.scmc.pm.report.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.pm.enums.BizCloseStatusEnum;
import kd.scmc.pm.enums.OperatorGrpTypeEnum;
import kd.scmc.pm.enums.RowCloseStatusEnum;
import kd.scmc.pm.enums.RowStatusRptEnum;
import kd.scmc.pm.enums.RowTerminateStatusEnum;
import kd.scmc.pm.enums.StatusEnum;
import kd.scmc.pm.utils.DateUtil;

public class PurOrderRptHelper {

    //获取必须要查询的字段数据
    public static String getSelectField(){
        // Adds column expressions in order and joins them with bare commas. Header fields such as
        // org and billno sit beside entry fields prefixed billentry, and most columns get an alias
        // with "as", so callers read those columns by the alias names. The capacity of 36 only
        // presizes the list.
        List<String> selectorSet = new ArrayList<String>(36);
        selectorSet.add("id");
        selectorSet.add("org");
        selectorSet.add("billtype");
        selectorSet.add("dept");
        selectorSet.add("operatorgroup");
        selectorSet.add("operator");
        selectorSet.add("billno");
        selectorSet.add("biztime");
        selectorSet.add("supplier");
        // supplier returns the reference id, while this column gives the name under its own alias.
        selectorSet.add("supplier.name as suppliername");
        selectorSet.add("billentry.seq as rowseq");
        //物料
        selectorSet.add("billentry.material.masterid as material");
        selectorSet.add("billentry.material.masterid.name as materialname");
        selectorSet.add("billentry.material.masterid.modelnum as modelnum");
        // The material type CASE is built from nine localized fragments, each formatted so that
        // "billentry" replaces %1$s. The resource texts for keys PurOrderRptHelper_0 to _8 must
        // keep that placeholder and the "then" clause, and only the last fragment carries "end as
        // materialtype". A translation that drops any of these breaks the generated expression. A
        // material type code outside 1–9 yields null.
        selectorSet.add("case when "+ String.format(ResManager.loadKDString("%1$s.material.masterid.materialtype='1' then '常规'  ","PurOrderRptHelper_0","scmc-pm-report"), new Object[] { "billentry" }) + " when  "+ String.format(ResManager.loadKDString("%1$s.material.masterid.materialtype='2' then '虚拟'  ","PurOrderRptHelper_1","scmc-pm-report"), new Object[] { "billentry" }) + " when  " + String.format(ResManager.loadKDString("%1$s.material.masterid.materialtype='3' then '套件'  ","PurOrderRptHelper_2","scmc-pm-report"), new Object[] { "billentry" }) + " when  " + String.format(ResManager.loadKDString("%1$s.material.masterid.materialtype='4' then '可配置件'  ","PurOrderRptHelper_3","scmc-pm-report"), new Object[] { "billentry" }) + " when  " + String.format(ResManager.loadKDString("%1$s.material.masterid.materialtype='5' then '特征件'  ","PurOrderRptHelper_4","scmc-pm-report"), new Object[] { "billentry" }) + " when  " + String.format(ResManager.loadKDString("%1$s.material.masterid.materialtype='6' then '资产'  ","PurOrderRptHelper_5","scmc-pm-report"), new Object[] { "billentry" }) + " when  " + String.format(ResManager.loadKDString("%1$s.material.masterid.materialtype='7' then '费用'  ","PurOrderRptHelper_6","scmc-pm-report"), new Object[] { "billentry" }) +" when  " + String.format(ResManager.loadKDString("%1$s.material.masterid.materialtype='8' then '资产'  ","PurOrderRptHelper_7","scmc-pm-report"), new Object[] { "billentry" }) +" when  " + String.format(ResManager.loadKDString("%1$s.material.masterid.materialtype='9' then '服务'  end as materialtype ","PurOrderRptHelper_8","scmc-pm-report"), new Object[] { "billentry" }));
        selectorSet.add("billentry.auxpty as auxpty");
        //单位
        selectorSet.add("billentry.unit as unit");
        selectorSet.add("billentry.qty as qty");
        selectorSet.add("billentry.auxunit as auxunit");
        selectorSet.add("billentry.auxqty as auxqty");
        selectorSet.add("billentry.deliverdate as deliverdate");
        selectorSet.add("billentry.entryreqorg as entryreqorg");
        //币别
        selectorSet.add("settlecurrency");
        selectorSet.add("billentry.priceandtax as priceandtax");
        selectorSet.add("billentry.amount as amount");
        selectorSet.add("billentry.amountandtax as amountandtax");
        selectorSet.add("billentry.receiveqty as receiveqty");
        selectorSet.add("billentry.invqty   as invqty");
        selectorSet.add("billentry.returnqty   as returnqty");
        selectorSet.add("billentry.payablepriceqty as payablepriceqty");
        // The enum value and name are spliced inside single quotes, so neither may contain a
        // quote. A stored status matching neither value gives null in the rowclosestatus column.
        selectorSet.add("case when billentry.rowclosestatus = '"+RowCloseStatusEnum.UNROWCLOSE.getValue()+"' then '"+RowCloseStatusEnum.UNROWCLOSE.getName()+"' when " + "billentry" + ".rowclosestatus = '"+RowCloseStatusEnum.ROWCLOSE.getValue()+"' then '"+RowCloseStatusEnum.ROWCLOSE.getName()+"'   end as rowclosestatus");
        // Same pattern for termination. Only the two enum values map to text, and any other value
        // gives null.
        selectorSet.add("case when "+"billentry.rowterminatestatus = '"+RowTerminateStatusEnum.UNROWTERMINATE.getValue()+"' then '"+RowTerminateStatusEnum.UNROWTERMINATE.getName()+"'  when " + "billentry" + ".rowterminatestatus = '"+ RowTerminateStatusEnum.ROWTERMINATE.getValue() +"' then '"+RowTerminateStatusEnum.ROWTERMINATE.getName()+"' end as rowterminatestatus");
        selectorSet.add("'0' as summarytype");//汇总类型，默认"0"
        selectorSet.add("billentry.entrycomment as entrycomment");
        return String.join(",", selectorSet);
    }

    /**
     * 获取查询条件
     * @param filterInfo
     * @return
     */
    public static List<QFilter> getFilters(FilterInfo filterInfo){
        // Each optional criterion is added only when its filter value is present and non-empty. A
        // blank report field therefore widens the result rather than matching nothing.
        List<QFilter> filters = new ArrayList<QFilter>();
        Date startDate = filterInfo.getDate("startdate");
        // Both date bounds are added unconditionally, so a missing startdate or enddate is passed
        // straight to DateUtil. The false/true flag picks the lower or upper adjustment.
        filters.add(new QFilter("biztime", ">=", DateUtil.getStartOrEndDate(startDate, false)));
        Date endDate = filterInfo.getDate("enddate");
        filters.add(new QFilter("biztime", "<=", DateUtil.getStartOrEndDate(endDate, true)));
        // A single org is matched by equality here. The map overload takes a collection and uses
        // "in" instead.
        DynamicObject org = filterInfo.getDynamicObject("orgfield");
        if(org !=  null){
            filters.add(new QFilter("org", "=", org.getPkValue()));
        }
        DynamicObjectCollection supplers = filterInfo.getDynamicObjectCollection("supplierfield");
        if (supplers != null && supplers.size() > 0){
            // The size check above guarantees a non-null array, because getBaseDataPkIds returns
            // null only for an empty or null collection.
            Object[] supplerids = getBaseDataPkIds(supplers);
            filters.add(new QFilter("supplier", "in", supplerids));
        }
        DynamicObjectCollection purOrderBillNo = filterInfo.getDynamicObjectCollection("selectbill");
        if (purOrderBillNo != null && purOrderBillNo.size() > 0){
            // selectbill holds the chosen orders themselves, so their pks are matched against the
            // order id.
            Object[] billNo = getBaseDataPkIds(purOrderBillNo);
            filters.add(new QFilter("id", "in", billNo));
        }
        DynamicObjectCollection materials = filterInfo.getDynamicObjectCollection("materialfield");
        if (materials != null && materials.size() > 0){
            Object[] materialIds = getBaseDataPkIds(materials);
            // The chosen items' pks are compared with the entry material's masterid, so they must
            // be master ids for rows to match.
            filters.add(new QFilter("billentry.material.masterid", "in", materialIds));
        }

        DynamicObjectCollection bizoperators = filterInfo.getDynamicObjectCollection("bizoperatorfield");
        if (bizoperators != null && bizoperators.size() > 0){
            Object[] bizoperatorIds = getBaseDataPkIds(bizoperators);
            filters.add(new QFilter("operator", "in", bizoperatorIds));
        }

        DynamicObjectCollection bizoperatorgroups = filterInfo.getDynamicObjectCollection("bizoperatorgroupfield");
        if (bizoperatorgroups != null && bizoperatorgroups.size() > 0){
            Object[] bizoperatorgroupIds = getBaseDataPkIds(bizoperatorgroups);
            filters.add(new QFilter("operatorgroup", "in", bizoperatorgroupIds));
        }

        DynamicObjectCollection bizdepts = filterInfo.getDynamicObjectCollection("bizdeptfield");
        if (bizdepts != null && bizdepts.size() > 0){
            Object[] bizdeptsIds = getBaseDataPkIds(bizdepts);
            filters.add(new QFilter("dept", "in", bizdeptsIds));
        }
        DynamicObject billtype = filterInfo.getDynamicObject("billtypefield");
        // Both the object and its pk must be non-null, so an empty bill type selection adds no
        // condition.
        if(billtype != null && billtype.getPkValue() != null){
            filters.add(new QFilter("billtype", "=", billtype.getPkValue()));
        }

        // Status conditions are appended after the dimension filters. Their order has no effect on
        // the result set.
        List<QFilter> statusfilters = getStatusFilter(filterInfo);
        filters.addAll(statusfilters);
        //物料明细不为空
        filters.add(new QFilter("billentry.material" , "!=" , null));
        filters.add(new QFilter("billentry.material.masterid" , "!=" , null));
        return filters;
    }

    private static List<QFilter> getStatusFilter(FilterInfo filterInfo){
        // billstatus "A" means audited or submitted, and "B" means submitted only. Any other
        // value, including null, falls back to audited only, so a bill status condition is always
        // present. For example, "C" or null yields billstatus = AUDIT.
        final List<QFilter> filters = new ArrayList<QFilter>();

        final String billstatus = filterInfo.getString("billstatusfield");
        if("A".equals(billstatus)){
            filters.add(new QFilter("billstatus", "in", new String[] { StatusEnum.AUDIT.getValue(), StatusEnum.SUBMIT.getValue()}));
        }else if("B".equals(billstatus)){
            filters.add(new QFilter("billstatus", "=", StatusEnum.SUBMIT.getValue()));
        }else{
            filters.add(new QFilter("billstatus", "=", StatusEnum.AUDIT.getValue()));
        }

        final String closestatus = filterInfo.getString("closestatusfield");
        // closestatus restricts only when it equals one of the two known enum values. Any other
        // value, such as empty or null, leaves closed and open orders both in.
        if (BizCloseStatusEnum.CLOSE.getValue().equals(closestatus) || BizCloseStatusEnum.UNCLOSE.getValue().equals(closestatus)) {
            filters.add(new QFilter("closestatus", "=", closestatus));
        }
        final String rowstatus = filterInfo.getString("rowstatusfield");
        if(RowStatusRptEnum.FINISH.getValue().equals(rowstatus)){
            QFilter qFilter = new QFilter("billentry.rowclosestatus","=",RowCloseStatusEnum.ROWCLOSE.getValue());
            // or() extends qFilter in place, so one element holds "closed OR terminated" for the
            // line. A value that is neither FINISH nor UNFINISH adds no row condition.
            qFilter.or(new QFilter("billentry.rowterminatestatus","=",RowTerminateStatusEnum.ROWTERMINATE.getValue()));
            filters.add(qFilter);
        }else if(RowStatusRptEnum.UNFINISH.getValue().equals(rowstatus)){
            QFilter qFilter = new QFilter("billentry.rowclosestatus","=",RowCloseStatusEnum.UNROWCLOSE.getValue());
            // An unfinished line must be both not closed and not terminated. Using or here would
            // also let finished lines through.
            qFilter.and(new QFilter("billentry.rowterminatestatus","=",RowTerminateStatusEnum.UNROWTERMINATE.getValue()));
            filters.add(qFilter);
        }
        return filters;
    }

    //获取用户所在采购组织下可用的业务组集合
    public static List<Long> getOperatorGroupByOrg(long orgId){
        // Returns null, not an empty list, when no group is found. Callers must null-check, and
        // getValidOperatorGroup treats null as "no org restriction".
        List<Long> operatorGroupList = null;
        // Restricts bd_operatorgroup to records that the platform's base data control makes usable
        // for orgId. q2 then keeps only the purchase group type.
        QFilter q1 = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", orgId);
        QFilter q2 = new QFilter("operatorgrouptype", "in", OperatorGrpTypeEnum.PURCHASEGRP.getValue());
        // The map is keyed by pk. Only its values are read, and null values are skipped below.
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bd_operatorgroup","id,createorg,operatorgrouptype,enable", new QFilter[] { q1, q2});
        if (map != null && map.size() > 0){
            operatorGroupList = new ArrayList<Long>(map.size());
            for(DynamicObject dyn : map.values()){
                if(dyn != null){
                    // The pk is cast to Long, so a pk of another type would throw
                    // ClassCastException.
                    operatorGroupList.add((Long)dyn.getPkValue());
                }
            }
        }
        return operatorGroupList;
    }

    //获取用户采购组织下可用的业务组集合
    public static List<Long> getOperatorGroupByOrg(List<Long> allOrg){
        List<Long> operatorGroupList = null;
        //按组织集合过滤可用的业务组
        QFilter q1 = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", allOrg, true);
        QFilter q2 = new QFilter("operatorgrouptype", "in", OperatorGrpTypeEnum.PURCHASEGRP.getValue());
        Map<Object ,DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bd_operatorgroup","id,createorg,operatorgrouptype,enable", new QFilter[] { q1,  q2});
        if (map != null && map.size() > 0){
            operatorGroupList = new ArrayList<Long>(map.size());
            for(DynamicObject dyn : map.values()){
                if(dyn != null){
                    operatorGroupList.add((Long)dyn.getPkValue());
                }
            }
        }
        return operatorGroupList;
    }

    //获取用户所有可用的个人业务组
    public static List<Long> getOperatorGroupByUser(long userID){
        // Reads bd_operator rows directly rather than from cache, keeping the user's purchase-type
        // memberships. The group id comes from operatorgrpid, not the row pk.
        List<Long> operatorGroupList = null;
        QFilter q1 = new QFilter("operatorid", "=", userID);
        QFilter q2 = new QFilter("opergrptype", "=", OperatorGrpTypeEnum.PURCHASEGRP.getValue());
        DynamicObject[] load = BusinessDataServiceHelper.load("bd_operator",  "id,operatorid,opergrptype,operatorgrpid", new QFilter[] { q1, q2});
        if (load != null && load.length > 0){
            operatorGroupList = new ArrayList<Long>(load.length);
            for(DynamicObject dyn : load){
                if(dyn != null){
                    // Each matching row adds its group id, so a group reached through several
                    // operator rows appears more than once.
                    operatorGroupList.add(dyn.getLong("operatorgrpid"));
                }
            }
        }
        return operatorGroupList;
    }
    //orgGrpList为空不进行筛选
    public static List<Long> getValidOperatorGroup(List<Long> orgGrpList,List<Long> userGrpList){
        // The result has three shapes. An empty or null org list returns userGrpList unchanged,
        // which may itself be null. An empty user list returns null. Otherwise the result is the
        // intersection in org-list order, which may be an empty list. For example, org [1,2,3]
        // with user [3,1] gives [1,3].
        List<Long> grpList = new ArrayList<Long>();
        //立即返回
        if(orgGrpList == null || orgGrpList.size() == 0){
            return userGrpList;
        }
        if(userGrpList == null || userGrpList.size() == 0){
            return null;
        }
        for (Long orgGrp : orgGrpList) {
            // contains is a linear scan, so the cost is the product of the two list sizes.
            if(userGrpList.contains(orgGrp)){
                grpList.add(orgGrp);
            }
        }
        return grpList;
    }

    private static Object[] getBaseDataPkIds(DynamicObjectCollection col){
        // An empty or null collection returns null, so every caller checks size before using the
        // result.
        if(col == null || col.size() < 1){
            return null;
        }
        Object[] pkIds = new Object[col.size()];
        for (int i = 0;i<col.size();i++){
            DynamicObject baseData = (DynamicObject) col.get(i);
            // Each element is cast to DynamicObject, and pks keep collection order.
            pkIds[i] = baseData.getPkValue();
        }
        return pkIds;
    }

    /**
     * 获取查询条件
     * @param params
     * @return
     */
    public static List<QFilter> getFilters(Map<String,Object> params){
        // Mirrors the FilterInfo overload but reads a raw map. Each get is cast, so a value of the
        // wrong type throws ClassCastException. A missing key gives null and is then treated as
        // "not set".
        List<QFilter> filters = new ArrayList<QFilter>();
        Date startDate = (Date)params.get("startdate");
        filters.add(new QFilter("biztime", ">=", DateUtil.getStartOrEndDate(startDate, false)));
        Date endDate = (Date) params.get("enddate");
        filters.add(new QFilter("biztime", "<=", DateUtil.getStartOrEndDate(endDate, true)));
        // Here org is a collection, and its pks are matched with "in".
        DynamicObjectCollection org = (DynamicObjectCollection)params.get("orgfield");
        if(org != null && org.size() > 0){
            Object[] orgs = getBaseDataPkIds(org);
            filters.add(new QFilter("org", "in", orgs));
        }
        DynamicObjectCollection supplers = (DynamicObjectCollection)params.get("supplierfield");
        if (supplers != null && supplers.size() > 0){
            //筛选供应商主数据id
            Object[] supplerids = PurRptHelper.getMasterIds(supplers);
            filters.add(new QFilter("supplier.masterid", "in", supplerids));
        }
        DynamicObjectCollection purOrderBillNo = (DynamicObjectCollection)params.get("selectbill");
        if (purOrderBillNo != null && purOrderBillNo.size() > 0){
            Object[] billNo = getBaseDataPkIds(purOrderBillNo);
            filters.add(new QFilter("id", "in", billNo));
        }
        DynamicObjectCollection materials = (DynamicObjectCollection)params.get("materialfield");
        if (materials != null && materials.size() > 0){
            Object[] materialIds = getBaseDataPkIds(materials);
            filters.add(new QFilter("billentry.material.masterid", "in", materialIds));
        }
        DynamicObjectCollection bizoperators = (DynamicObjectCollection)params.get("bizoperatorfield");
        if (bizoperators != null && bizoperators.size() > 0){
            Object[] bizoperatorIds = getBaseDataPkIds(bizoperators);
            filters.add(new QFilter("operator", "in", bizoperatorIds));
        }
        DynamicObjectCollection bizoperatorgroups = (DynamicObjectCollection)params.get("bizoperatorgroupfield");
        if (bizoperatorgroups != null && bizoperatorgroups.size() > 0){
            Object[] bizoperatorgroupIds = getBaseDataPkIds(bizoperatorgroups);
            filters.add(new QFilter("operatorgroup", "in", bizoperatorgroupIds));
        }
        DynamicObjectCollection bizdepts = (DynamicObjectCollection)params.get("bizdeptfield");
        if (bizdepts != null && bizdepts.size() > 0){
            Object[] bizdeptsIds = getBaseDataPkIds(bizdepts);
            filters.add(new QFilter("dept", "in", bizdeptsIds));
        }
        DynamicObject billtype = (DynamicObject)params.get("billtypefield");
        if(billtype != null && billtype.getPkValue() != null){
            filters.add(new QFilter("billtype", "=", billtype.getPkValue()));
        }

        // Uses the map-based status rules, which copy the FilterInfo version. A change to one must
        // be made in both.
        List<QFilter> statusfilters = getStatusFilter(params);
        filters.addAll(statusfilters);
        //物料明细不为空
        filters.add(new QFilter("billentry.material" , "!=" , null));
        filters.add(new QFilter("billentry.material.masterid" , "!=" , null));
        return filters;
    }

    private static List<QFilter> getStatusFilter(Map<String,Object> params){
        final List<QFilter> filters = new ArrayList<QFilter>();

        // billstatus must be a String in the map, or the cast fails before any comparison.
        final String billstatus = (String)params.get("billstatusfield");
        if("A".equals(billstatus)){
            filters.add(new QFilter("billstatus", "in", new String[] { StatusEnum.AUDIT.getValue(), StatusEnum.SUBMIT.getValue()}));
        }else if("B".equals(billstatus)){
            filters.add(new QFilter("billstatus", "=", StatusEnum.SUBMIT.getValue()));
        }else{
            filters.add(new QFilter("billstatus", "=", StatusEnum.AUDIT.getValue()));
        }

        final String closestatus = (String)params.get("closestatusfield");
        // Only the two known close status values add a condition. Any other value leaves the close
        // status unrestricted.
        if (BizCloseStatusEnum.CLOSE.getValue().equals(closestatus) || BizCloseStatusEnum.UNCLOSE.getValue().equals(closestatus)) {
            filters.add(new QFilter("closestatus", "=", closestatus));
        }
        final String rowstatus = (String)params.get("rowstatusfield");
        // Row status handling matches the FilterInfo version. Any value other than FINISH or
        // UNFINISH adds no condition.
        if(RowStatusRptEnum.FINISH.getValue().equals(rowstatus)){
            //分录行关闭或行终止
            QFilter qFilter = new QFilter("billentry.rowclosestatus","=",RowCloseStatusEnum.ROWCLOSE.getValue());
            qFilter.or(new QFilter("billentry.rowterminatestatus","=",RowTerminateStatusEnum.ROWTERMINATE.getValue()));
            filters.add(qFilter);
        }else if(RowStatusRptEnum.UNFINISH.getValue().equals(rowstatus)){
            QFilter qFilter = new QFilter("billentry.rowclosestatus","=",RowCloseStatusEnum.UNROWCLOSE.getValue());
            qFilter.and(new QFilter("billentry.rowterminatestatus","=",RowTerminateStatusEnum.UNROWTERMINATE.getValue()));
            filters.add(qFilter);
        }
        return filters;
    }
}
