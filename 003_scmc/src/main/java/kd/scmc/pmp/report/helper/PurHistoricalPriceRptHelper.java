/*
 * Supplies the pieces the purchase historical price report builds its query from. These are the
 * column list for purchase order queries, conditions built from the filter panel, day-boundary
 * dates, a one-year range check and one organisation's purchase operator groups. The report query
 * combines getSelectField and getFilters. The aliases defined here, such as material, entryid,
 * rowseq and baseqty, are the column names that query reads.
 */
package kd.scmc.pmp.report.helper;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.scmc.pm.enums.OperatorGrpTypeEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class PurHistoricalPriceRptHelper {

    /**
     * 需要查询的字段
     */
    public static String getSelectField() {
        List<String> selectorSet = new ArrayList<>(32);
        // Material is selected as its master id, so entries whose materials share a master are
        // grouped together in the report's per-material statistics.
        selectorSet.add("billentry.material.masterid.id as material");
        selectorSet.add("billentry.material.masterid.name as materialname");
        selectorSet.add("billentry.material.masterid.modelnum as modelnum");
        selectorSet.add("org");
        selectorSet.add("supplier");
        selectorSet.add("supplier.name as supplierrname");
        selectorSet.add("dept");
        selectorSet.add("operatorgroup");
        selectorSet.add("operator");
        selectorSet.add("biztime");
        selectorSet.add("billno");
        selectorSet.add("billentry.seq as rowseq");
        selectorSet.add("currency");
        selectorSet.add("settlecurrency");
        selectorSet.add("exchangerate");
        selectorSet.add("billentry.curamountandtax as curamountandtax");
        selectorSet.add("billentry.amountandtax as amountandtax");
        selectorSet.add("billentry.id as entryid");
        selectorSet.add("id");
        selectorSet.add("billentry.baseunit as baseunit");
        selectorSet.add("billentry.auxpty as auxpty");
        selectorSet.add("billentry.unit as unit");
        selectorSet.add("billentry.baseqty as baseqty");
        selectorSet.add("billentry.qty as qty");
        selectorSet.add("billentry.priceandtax as priceandtax");
        selectorSet.add("billentry.discounttype as discounttype");
        selectorSet.add("billentry.discountrate as discountrate");
        // Everything is joined into one comma-separated selector string, so each alias must be
        // unique.
        return String.join(",", selectorSet);
    }


    public static List<QFilter> getFilters(FilterInfo filterInfo) {
        List<QFilter> filters = new ArrayList<>();
        // 1.按组织
        DynamicObject org = filterInfo.getDynamicObject("orgfield");

        // orgfield must be set, since getPkValue is called on it directly.
        filters.add(new QFilter("org", "=", org.getPkValue()));
        //1.1按日期
        Date startDate = filterInfo.getDate("startdate");
        // The start is moved to 00:00:00 and the end to 23:59:59 of their days, so the whole end
        // day is included. Both dates must be set.
        filters.add(new QFilter("biztime", ">=",getStartOrEndDate(startDate,false)));
        Date endDate = filterInfo.getDate("enddate");
        filters.add(new QFilter("biztime", "<=",getStartOrEndDate(endDate, true)));

        // 2.按物料
        DynamicObjectCollection materials = filterInfo.getDynamicObjectCollection("materialfield");
        if (materials != null && materials.size() > 0) {

            Object[] materialIdS = getBaseDataPkIds(materials);
            // Materials are matched on master id, consistent with the select list. With no
            // material chosen, only entries that have a master id are kept.
            filters.add(new QFilter("billentry.material.masterid", "in", materialIdS));
        }else {
            filters.add(QFilter.isNotNull("billentry.material.masterid"));
        }
        // 3.按部门
        DynamicObjectCollection bizdepts = filterInfo.getDynamicObjectCollection("deptfield");
        if (bizdepts != null && bizdepts.size() > 0) {
            Object[] bizdeptsIds = getBaseDataPkIds(bizdepts);
            filters.add(new QFilter("dept", "in", bizdeptsIds));
        }
        // 4.按操作组
        DynamicObjectCollection operatorgroups = filterInfo.getDynamicObjectCollection("operatorgroupfield");
        if (operatorgroups != null && operatorgroups.size() > 0) {
            Object[] bizoperatorgroupIds = getBaseDataPkIds(operatorgroups);
            filters.add(new QFilter("operatorgroup", "in", bizoperatorgroupIds));
        }
        // 4.按业务员
        DynamicObjectCollection operators = filterInfo.getDynamicObjectCollection("operatorfield");
        if (operators != null && operators.size() > 0) {
            Object[] bizoperatorgroupIds = getBaseDataPkIds(operators);
            filters.add(new QFilter("operator", "in", bizoperatorgroupIds));
        }
        // 4.按业务类型
        DynamicObjectCollection biztypeColl = filterInfo.getDynamicObjectCollection("biztypefield");
        if (biztypeColl != null && biztypeColl.size() > 0) {
            Object[] biztypes = getBaseDataPkIds(biztypeColl);
            filters.add(new QFilter("biztype", "in", biztypes));
        }

        // 5.按供应商
        DynamicObjectCollection cusColl = filterInfo.getDynamicObjectCollection("supplierfield");
        if (cusColl != null && cusColl.size() > 0) {
            Object[] suppliers = getBaseDataPkIds(cusColl);
            filters.add(new QFilter("supplier", "in", suppliers));
        }

        return filters;
    }

    private static Object[] getBaseDataPkIds(DynamicObjectCollection col) {
        // Returns null for an empty collection. Every caller here checks that the collection is
        // non-empty first.
        if (col == null || col.size() < 1) {
            return null;
        }
        Object[] pkIds = new Object[col.size()];
        for (int i = 0; i < col.size(); i++) {
            DynamicObject baseData = (DynamicObject) col.get(i);
            pkIds[i] = baseData.getPkValue();
        }
        return pkIds;
    }

    /**
     * 日期为00点或23点59
     */
    public static Date getStartOrEndDate(Date date,boolean isEnd) {
        // Uses the JVM default time zone, and milliseconds are left as they were in the input
        // date.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        if(isEnd){
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
        }else{
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
        }

        return cal.getTime();
    }

    /**
     * 判断时间区间是否在1年（包括自然日期）
     */
    public static boolean getTimeRange(Date d1, Date d2){
        // Time of day is dropped after converting in the JVM default zone. until counts whole
        // years, so an end one day short of a year gives 0 (true), exactly a year gives 1 (false),
        // and an end before the start gives a negative count (also true).
        LocalDate startDate = d1.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        LocalDate endDate = d2.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();

        return startDate.until(endDate, ChronoUnit.YEARS) < 1;
    }

    /**
     * 查询当前组织的操作组
     */
    public static List<Long> getOperatorGroupByOrg(long orgId) {
        // Looks up one organisation's purchase operator groups, matching MultiOrgHelper's
        // single-organisation lookup but with the purchase type. Returns null when none are found,
        // which MultiOrgHelper.getOrgGrpQfilter checks for.
        List<Long> operatorGroupList = null;
        QFilter q1 = BaseDataServiceHelper.getBaseDataFilter(
                "bd_operatorgroup", orgId);
        QFilter q2 = new QFilter("operatorgrouptype", "=", OperatorGrpTypeEnum.PURCHASEGRP.getValue());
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
}
