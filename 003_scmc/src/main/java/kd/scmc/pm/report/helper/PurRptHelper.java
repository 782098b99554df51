/*
 * Provides static helpers for a purchase process tracking report. getDataSetTotal and
 * getDataSetGroupSum group a DataSet, with no keys for a grand total or by given keys for
 * subtotals, and sum chosen fields. They then select every original column again, putting a
 * literal label in one column and null in columns that were neither grouped nor summed, so total
 * rows keep the detail rows' column layout. Other helpers turn selected base data into id arrays
 * or lists, split multi-select strings, pick a default permitted organization, check or prune
 * field names against a RowMeta, and log a function's run time.
 */
package kd.scmc.pm.report.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 采购过程跟踪表帮助类
 */
public class PurRptHelper {

    /**
     * Only countInvokeTime writes to this logger.
     */
    private static final Log log = LogFactory.getLog(PurRptHelper.class);
    /**
     * 逗号`,`字符串
     */
    public static final String DELIMITER = ",";
    /**
     * 点号字符
     */
    public static final char POINT_STR = '.';
    /**  空字符串  */
    public static final String EMPTY_STR = "";
    /**
     * dynamicObjectCollection转成Object数组
     *
     * @param collection collection
     * @return Object[]
     */
    public static Object[] dynamicObjectCollectionToIdArray(DynamicObjectCollection collection) {
        // The collection must be non-null. Each element contributes its primary key, in collection
        // order and with no type conversion.
        return collection.stream().map(DataEntityBase::getPkValue).toArray(Object[]::new);
    }
    /**
     * 将多选下拉框字符串转成不包含空key的 set集合
     *
     * @param multipleChoiceStr multipleChoiceStr
     * @param delimiter         delimiter
     * @return Set<String>
     */
    public static Set<String> multipleChoiceStrToSetExcludeEmpty(String multipleChoiceStr, String delimiter) {
        // Null or empty input gives an empty set rather than null. String.split reads the
        // delimiter as a regular expression. Example with ",": ",a,,b,a" splits into "", "a", "",
        // "b", "a" and yields {a, b}. Empty pieces are dropped, duplicates merge and order is not
        // kept.
        Set<String> dropDownSet = new HashSet<>(16);
        if (multipleChoiceStr == null || multipleChoiceStr.length() == 0) {
            return dropDownSet;
        }
        String[] values = multipleChoiceStr.split(delimiter);
        for (String value : values) {
            if (value != null && !EMPTY_STR.equals(value)) {
                dropDownSet.add(value);
            }
        }
        return dropDownSet;
    }
    /**
     * 将多选下拉框字符串转成不包含空key的 数组
     *
     * @param multipleChoiceStr multipleChoiceStr
     * @param delimiter         delimiter
     * @return String[]
     */
    public static String[] multipleChoiceStrToArrayExcludeEmpty(String multipleChoiceStr, String delimiter) {
        // The same rules as the set version apply, so the array has no duplicates and its order is
        // unspecified.
        return multipleChoiceStrToSetExcludeEmpty(multipleChoiceStr, delimiter).toArray(new String[0]);
    }
    /**
     * dataSet 计算合计行
     *
     * @param dataSet         dataSet
     * @param countTotalField 总合计项目
     * @param totalFieldName  totalFieldName
     * @param totalFieldValue totalFieldValue
     * @return DataSet
     */
    public static DataSet getDataSetTotal(DataSet dataSet, String[] countTotalField, String totalFieldName, String totalFieldValue) {
        // With no total fields, no total row is built and the input DataSet is returned unchanged.
        if (countTotalField == null || countTotalField.length == 0) {
            return dataSet;
        }
        // 全部显示的字段 集合
        String[] fieldNames = dataSet.getRowMeta().getFieldNames();
        Set<String> countFieldSet = new HashSet<>(32);
        // dataSet 以组内合计项目进行合计
        GroupbyDataSet groupbyDataSet = dataSetGroupSum(dataSet, null, countTotalField, countFieldSet);
        // The select list is built from the original row meta, so column names and order match the
        // detail rows. Example: fields org, material, qty, total fields [qty], label field org and
        // label Total give "'Total' as org,null as material,qty".
        return groupbyDataSet.finish().select(getSumDataSetAllSelectFields(fieldNames, countFieldSet, totalFieldName, totalFieldValue));
    }
    /**
     * dataSet 计算合计行
     *
     * @param dataSet          dataSet
     * @param groupBy          成组项目
     * @param sumFields        合计项目
     * @param sumFieldName     完整合计项目
     * @param sumFieldValue    完整合计标签
     * @return DataSet
     */
    public static DataSet getDataSetGroupSum(DataSet dataSet, String[] groupBy, String[] sumFields, String sumFieldName, String sumFieldValue) {
        // Without group keys or sum fields the input is returned unchanged, so grand totals must
        // go through getDataSetTotal.
        if (groupBy == null || groupBy.length == 0) {
            return dataSet;
        }
        if (sumFields == null || sumFields.length == 0) {
            return dataSet;
        }
        // 全部显示的字段 集合
        String[] fieldNames = dataSet.getRowMeta().getFieldNames();
        // 有分类统计的字段 集合
        Set<String> showFieldSet = new HashSet<>(32);
        // dataSet 以组内合计项目进行合计
        GroupbyDataSet groupbyDataSet = dataSetGroupSum(dataSet, groupBy, sumFields, showFieldSet);
        return groupbyDataSet.finish().select(getSumDataSetAllSelectFields(fieldNames, showFieldSet, sumFieldName, sumFieldValue));
    }
    /**
     * 获取拥有权限的组织数据
     *
     * @param hasPermissionOrgList hasPermissionOrgList
     * @param orgId                orgId
     * @return Long
     */
    public static Long getDefaultOrg(List<Long> hasPermissionOrgList, long orgId) {
        // 过滤组织必须要有权限的组织
        if (hasPermissionOrgList == null || hasPermissionOrgList.size() <= 0) {
            return null;
        }
        // An empty or null permission list gives null. Otherwise orgId is returned when it is in
        // the list, and the first permitted organization when it is not. Example: list [5, 7] with
        // orgId 7 gives 7; with orgId 9 it gives 5.
        for (Long org : hasPermissionOrgList) {
            if (orgId == org) {
                return orgId;
            }
        }
        return hasPermissionOrgList.get(0);
    }
    /***
     * dataSet 计算合计行
     *
     * @param dataSet          dataSet
     * @param groupBy          成组项目
     * @param sumFields        合计项目
     * @param showFields       有分类统计的字段
     */
    private static GroupbyDataSet dataSetGroupSum(DataSet dataSet, String[] groupBy, String[] sumFields, Set<String> showFields) {
        // 有分类统计的字段 含组以内总数
        GroupbyDataSet groupbyDataSet;
        // Group keys, when present, are recorded in showFields so their values survive in the
        // final select. With no keys, groupBy() yields a single group.
        if (groupBy != null && groupBy.length != 0) {
            groupbyDataSet = dataSet.groupBy(groupBy);
            showFields.addAll(Arrays.asList(groupBy));
        } else {
            groupbyDataSet = dataSet.groupBy();
        }
        // Each sum call returns the GroupbyDataSet to chain on, so the variable is reassigned
        // every time. Every summed field is recorded in showFields.
        for (String sumField : sumFields) {
            groupbyDataSet = groupbyDataSet.sum(sumField);
            showFields.add(sumField);
        }
        return groupbyDataSet;
    }
    /**
     * 获取合计行的全部Select字段
     * select 没有的显示null
     *
     * @param allFields        allFields
     * @param includedField    includedField
     * @param specialFieldName specialFieldName
     * @param specialFieldValue specialFieldValue
     * @return String
     */
    private static String getSumDataSetAllSelectFields(String[] allFields, Set<String> includedField, String specialFieldName, String specialFieldValue) {
        // Walks allFields in their original order. The label field is tested first, so it gets the
        // quoted literal even when it is also a group or sum field. Included fields pass through
        // by name, and all others are selected as null so the column still exists.
        StringJoiner joiner = new StringJoiner(DELIMITER, EMPTY_STR, EMPTY_STR);
        for (String field : allFields) {
            if (field.equals(specialFieldName)) {
                joiner.add("'" + specialFieldValue + "' as " + field);
            } else if (includedField.contains(field)) {
                joiner.add(field);
            } else {
                joiner.add("null as " + field);
            }
        }
        return joiner.toString();
    }
    /**
     * 使用函数接口计算耗时并返回结果
     *
     * @param key      function方法中文标识
     * @param function function方法
     * @param param    function 入参
     * @return R 出参
     */
    public static <P, R> R countInvokeTime(String key, Function<P, R> function, P param) {
        // Measures wall-clock milliseconds around a single apply call. If the function throws,
        // nothing is logged and the exception reaches the caller.
        long t1 = System.currentTimeMillis();
        R result = function.apply(param);
        long t2 = System.currentTimeMillis();
        log.info(key + "执行完成，耗时：【" + (t2 - t1) + "】毫秒。");
        return result;
    }
    /**
     * 判断fields是否存在于meta中
     *
     * @param rowMeta      rowMeta
     * @param validateFields validateFields
     */
    public static boolean hasField(RowMeta rowMeta, String[] validateFields){
        // Returns false at the first name missing from the row meta. An empty array returns true.
        for (String field : validateFields) {
            Field metaField = rowMeta.getField(field, false);
            if (metaField == null) {
                return false;
            }
        }
        return true;
    }
    /**
     * 移除不能排序的字段
     *
     * @param rowMeta      rowMeta
     * @param orderByField orderByField
     * @return String[]
     */
    public static String[] removeUnOrderField(RowMeta rowMeta, String[] orderByField) {
        // A null order list gives an empty array, not null.
        if (orderByField == null) {
            return new String[0];
        }
        // 可用与排序的字段
        String[] rowMetaFields = rowMeta.getFieldNames();
        List<String> rowMetaList = Arrays.asList(rowMetaFields);
        List<String> orderByField1 = new ArrayList<>();
        // 处理排序字段
        for (String fieldStr : orderByField) {
            // Entries may carry a direction after a space, as in "qty desc". Only the part before
            // the first space is checked against the row meta, and the whole entry is kept.
            // Example: ["qty desc", "price asc"] with meta fields [qty, org] gives ["qty desc"].
            String[] fields = fieldStr.split(" ");
            String field = fields[0];
            if (rowMetaList.contains(field)) {
                orderByField1.add(fieldStr);
            }
        }
        return orderByField1.toArray(new String[0]);
    }

    /**
     * Unlike the same-named method in PurReceivingRptHelper, keys go through toString and
     * Long.parseLong instead of a cast. An empty or null collection gives an empty list rather
     * than null.
     */
    public static List<Long> getBaseDataPkIds(DynamicObjectCollection col) {
        List<Long> pkIds = null;
        if (col != null && col.size() >= 1) {
            pkIds = new ArrayList<>(col.size());
            for (int i = 0; i < col.size(); i++) {
                DynamicObject baseData = col.get(i);
                pkIds.add(Long.parseLong(baseData.getPkValue().toString()));
            }
        }
        return pkIds == null ? new ArrayList<>() : pkIds;
    }

    /**
     * Delegates to BaseDataServiceHelper.getBaseDataFilter with the flag fixed to true, the same
     * call getOperatorGroupByOrgs makes directly.
     */
    public static QFilter getBaseDataFilter(String entityID, List<Long> orgIdList) {
        return BaseDataServiceHelper.getBaseDataFilter(entityID, orgIdList, true);
    }

    /**
     * A single DynamicObject contributes its primary key cast to Long. A collection contributes
     * one id per element, read from "id" when isQuery is true and from "fbasedataid_id" otherwise.
     * Any other value, including null, gives an empty list.
     */
    public static List<Long> getAllOrg(Object org, boolean isQuery) {
        List<Long> listOrgId = new ArrayList<>();
        if (org instanceof DynamicObject) {
            DynamicObject orgObj = (DynamicObject) org;
            listOrgId.add((Long) orgObj.getPkValue());
        } else if (org instanceof DynamicObjectCollection) {
            for (DynamicObject dynamicObject : (DynamicObjectCollection) org) {
                listOrgId.add(dynamicObject.getLong(isQuery ? "id" : "fbasedataid_id"));
            }
        }
        return listOrgId;
    }
    /**
     * Reads each element's raw "masterid" value, so elements must be non-null. A null or empty
     * collection gives null.
     */
    public static Object[] getMasterIds(DynamicObjectCollection col) {
        Object[] pkIds = null;
        if (col != null && col.size() >= 1) {
            pkIds = new Object[col.size()];
            for (int i = 0; i < col.size(); i++) {
                DynamicObject baseData = col.get(i);
                pkIds[i] = baseData.get("masterid");
            }
        }
        return pkIds;
    }
    /**
     * Here "masterid" holds an object, and that object's own "masterid" is taken. A null element
     * or a missing masterid object leaves a null slot, so the array always has one entry per
     * element. A null or empty collection gives null.
     */
    public static Object[] getMaterialMasterIds(DynamicObjectCollection col) {
        Object[] pkIds = null;
        if (col != null && col.size() >= 1) {
            pkIds = new Object[col.size()];
            for (int i = 0; i < col.size(); i++) {
                DynamicObject baseData = col.get(i);
                if (baseData != null) {
                    DynamicObject material = baseData.getDynamicObject("masterid");
                    if (material != null) {
                        pkIds[i] = material.get("masterid");
                    }
                }
            }
        }
        return pkIds;
    }
}
