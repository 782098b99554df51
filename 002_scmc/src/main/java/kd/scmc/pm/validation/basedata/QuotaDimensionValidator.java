/*
 * Checks purchase quota bills (pm_purquota) against each other and against stored quota records of
 * the same quota category, and adds errors to the offending bills. validate groups the batch by
 * quota category and loads each category's dimension configuration through QuotaCategoryHelper.
 * For each category it keeps bills with status "A" and queries stored records whose status is not
 * "A". It then turns the bills into a DataSet with the same row layout, one row per entry. The
 * checks cover overlapping effective/expiry dates, repeated condition-dimension combinations,
 * repeated result-dimension values and per-priority quota ratios that must total 100. Stored rows
 * carry dataindex -1 and current rows carry their index in getDataEntities(), so errors land on
 * current bills only.
 */
package kd.scmc.pm.validation.basedata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.pm.utils.CommonUtils;
import kd.mpscmm.msbd.quotamodel.business.helper.QuotaCategoryHelper;

/**
 * @Desc 配额维度条件自身值和整体值的唯一性校验；同组的优先级值是否相同；合计的组内顺序配额比例为100%；维度值相同的结果值情况，需要唯一，不能重复
 */
@SuppressWarnings("all")
public class QuotaDimensionValidator extends AbstractValidator {
    /**
     * Resource project name passed to every ResManager.loadKDString call, so each message key is
     * looked up under this project.
     */
    private static final String sysTem = "scmc-pm-opplugin";
    private static final Log log = LogFactory.getLog(QuotaDimensionValidator.class);
    @Override
    public void validate() {
        // Both maps are keyed by quota category id and filled by prepareData; bills with no quota
        // category end up in neither map and are not checked.
        Map<Long, List<ExtendedDataEntity>> curBillMap = new HashMap<>();
        Map<Long, DynamicObject> quotaCategoryMap = new HashMap<>();
        prepareData(curBillMap, quotaCategoryMap);
        // Each distinct category object is passed once; the helper returns, per category id, a map
        // whose keys read here are conditiondimension, conditiondimensionall, resultdimension,
        // resultdimensionall, condimensionallname and rsltdimensionallname.
        Set<DynamicObject> quotaCategorySet = new HashSet<>(8);
        for(Map.Entry<Long, DynamicObject> quotacategoryEntry : quotaCategoryMap.entrySet()) {
            quotaCategorySet.add(quotacategoryEntry.getValue());
        }
        //query quotaCategory --> quotaDimension
        Map<Long, Map<String, Object>> quotaDimensionMap = QuotaCategoryHelper.getQuotaDimension(quotaCategorySet);
        // For each category the steps run in a fixed order: filter bills, query stored rows, build
        // current rows using the stored DataSet's RowMeta, then run the checks. Each check
        // receives its own copy() of the current rows, so reading rows in one check does not use
        // them up for the next.
        for(Map.Entry<Long,List<ExtendedDataEntity>> listEntry : curBillMap.entrySet()) {
            Long categoryId = listEntry.getKey();
            List<ExtendedDataEntity> bills = listEntry.getValue();
            // After this only status "A" bills remain; if none do, the query and checks still run
            // on an empty current set.
            bills = filter(bills);
            DynamicObject quotaCategory = quotaCategoryMap.get(categoryId);
            // A missing dimension configuration stops the whole validation. If the category object
            // exists, the mapping message is thrown; otherwise the message names the category id.
            // These exceptions are raised before the try block and so are not replaced by the
            // generic message below.
            if (quotaCategory == null || CommonUtils.isNull(quotaDimensionMap) || CommonUtils.isNull(quotaDimensionMap.get(categoryId))) {
                if (quotaCategory != null) {
                    throw new KDBizException(ResManager.loadKDString("请检查与配额基础模型的映射。", "QuotaDimensionValidator_7", sysTem,new Object[0]));
                }
                throw new KDBizException(ResManager.loadKDString("请检查ID为%s的配额类型。", "QuotaDimensionValidator_8", sysTem,new Object[]{categoryId}));
            }
            //query bill data DataSet, logic: split by group and sort
            try {
                //查询库中数据
                try (DataSet pmQuota = queryData(bills, categoryId, quotaDimensionMap.get(categoryId));
                     //prepare current bills data
                     DataSet curData = convertToDataSet(bills, pmQuota.getRowMeta())) {
                    //校验条件维度及结果维度数据合法性，错误信息存入各单据
                    checkDataUnique(pmQuota, curData.copy(), quotaDimensionMap.get(categoryId));
                    //校验结果维度，唯一性
                    checkResultUnique(curData.copy(), quotaDimensionMap.get(categoryId));
                    //检查优先级相同，配额比例是否100%
                    checkQuotaRatio(curData.copy(), quotaDimensionMap.get(categoryId));
                }
            } catch (Exception e) {
                // Any failure inside the checks, including database or DataSet errors, is logged
                // with its stack trace and surfaced as one generic validation error that aborts
                // the remaining categories.
                log.error("quota validator error",e);
                throw new KDBizException(ResManager.loadKDString("校验异常。", "QuotaDimensionValidator_3", sysTem,new Object[0]));
            }
        }

    }

    /**
     * Keeps bills whose status string equals "A"; other statuses are not compared here, matching
     * the stored-record filter that excludes status "A".
     */
    private List<ExtendedDataEntity> filter(List<ExtendedDataEntity> bills){
        return bills.stream().filter(data-> data.getDataEntity().getString("status").equals("A")).collect(Collectors.toList());
    }


    /**
     * 条件维度及生效日期、失效日期唯一性校验
     * @param pmQuota
     * @param curData
     * @param quotaDimensionMap
     */
    private void checkDataUnique(DataSet pmQuota, DataSet curData, Map<String, Object> quotaDimensionMap) {
        //1.相同配额类型，配额类型条件维度值相同的数据，生效日期和失效日期存在重复；校验当前数据自身是否有校验错误
        //2.相同配额类型，配额类型条件维度值相同的数据，生效日期和失效日期存在重复；校验当前数据和库里数据是否有校验错误
        //3.相同配额类型，条件维度不含生效日期和失效日期时，条件维度组合值存在相同，则校验不通过
        Set<Integer> errorData = new HashSet<>();
        // errorData is shared by the three checks, so a bill gets at most one message from this
        // group even when several checks find a problem.
        checkDateUniqueInSelf(curData.copy(), quotaDimensionMap,errorData);
        // The union puts stored rows (dataindex -1) and current rows in one DataSet; this works
        // because convertToDataSet builds current rows on the stored DataSet's RowMeta.
        DataSet union = pmQuota.union(curData.copy());
        checkDateUniqueInAll(union.copy(), quotaDimensionMap,errorData);
        checkDataUniqueInAll(union.copy(), quotaDimensionMap,errorData);
    }

    /**
     * Used only when neither entry date is a condition dimension. Rows that fall into the same
     * condition-value group beyond the first one are reported as duplicate combinations.
     */
    private void checkDataUniqueInAll(DataSet pmQuota, Map<String, Object> quotaDimensionMap, Set<Integer> errorData) {
        //同一配额类型，条件维度不含生效日期和失效日期时，如果条件维度组合值存在相同，则校验不通过
        List<String> conditionDimensions = (List<String>) quotaDimensionMap.get("conditiondimension");
        // The configured display name joins dimension names with '+'; they are rejoined with '、'
        // for the message.
        String conditionDimensionsName = "";
        if(!CommonUtils.isNull(quotaDimensionMap.get("condimensionallname"))) {
            conditionDimensionsName = ((String) quotaDimensionMap.get("condimensionallname")).replace('+', '、');
        }
        //字段过滤，拆分组
        Set<String> selectFields = new HashSet<>(16);
        // dataindex keeps rows of different bills apart after distinct(), and entryentity.seq
        // keeps different entries of one bill apart. Example: two entries of bill 0 with equal
        // condition values survive as two rows, so the second one is reported.
        selectFields.add("dataindex");
        for (String dimension : conditionDimensions) {
            selectFields.add(dimension);
            if (dimension.startsWith("entryentity.")) {
                selectFields.add("entryentity.seq");
            }
        }
        // distinct() collapses rows that are identical across all selected fields, such as
        // repeated rows produced by the entry join.
        pmQuota = pmQuota.select(selectFields.toArray(new String[selectFields.size()])).distinct();
        // Date-based dimensions are handled by checkDateUniqueInAll instead, which compares date
        // ranges rather than exact equality.
        if(conditionDimensions.contains("entryentity.effectdate") || conditionDimensions.contains("entryentity.expirydate")) {
            return;
        }
        // Each resulting DataSet holds the rows sharing one combination of condition-dimension
        // values, from stored and current data alike.
        DataSet[] splitByGroup = pmQuota.splitByGroup(conditionDimensions.toArray(new String[conditionDimensions.size()]));
        String msg = String.format(ResManager.loadKDString("相同配额类型中，“%s”的组合值已经存在，请修改。", "QuotaDimensionValidator_0", sysTem, new Object[0]), conditionDimensionsName);
        for (DataSet dataSet : splitByGroup) {
            int count = 0;
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                count += 1;
                // The first row of a group is never reported, so which row is reported depends on
                // the row order within the group.
                if (count > 1) {
                    // dataindex -1 marks a stored record; stored records get no message, and
                    // errorData.add stops a second message for the same bill.
                    Integer dataIndex = row.getInteger("dataindex");
                    //添加错误信息，库中数据(-1)不添加
                    if (!dataIndex.equals(-1) && errorData.add(dataIndex)) {
                        addErrorMessage(getDataEntities()[dataIndex], msg);
                    }
                }
            }
        }
    }

    /**
     * 检查条件维度相同，生效日期和失效日期是否合理
     * 不能有相同的生效日期和失效日期的要求；如果日期范围内有重叠，也要报错；
     * 重叠：例如第一行条件维度一致，生效日期为2022.2.13 失效日期2022.2.18；第二行条件维度一致，生效日期为2022.2.16 失效日期2022.2.20
     * @param pmQuota
     * @param quotaDimensionMap
     */
    private void checkDateUniqueInSelf(DataSet pmQuota, Map<String, Object> quotaDimensionMap, Set<Integer> errorData) {
        /**
         * 相同配额类型，配额类型条件维度值相同的数据，生效日期和失效日期存在重复
         *
         * segment      orgId      matId  生效日期   失效日期
         *    无          X          10    2022/02/13 2022/02/18
         *    无          X          10    2022/02/16 2022/02/20
         *
         * supplyRank   orgId      matId     supplyRank  生效日期   失效日期
         *     55         X          10         1          2022/02/14 2022/02/16
         *     55         X          10         1          2022/02/17 2022/02/18
         */
        List<String> conditionDimensions = new ArrayList<>(8);
        // Copied into a new list so that removing the date fields and adding dataindex does not
        // change the list held in the configuration map.
        conditionDimensions.addAll((List<String>) quotaDimensionMap.get("conditiondimension"));
        String conditionDimensionsName = "";
        if(!CommonUtils.isNull(quotaDimensionMap.get("condimensionallname"))) {
            conditionDimensionsName = ((String) quotaDimensionMap.get("condimensionallname")).replace('+', '、');
        }
        //判断是否有配额生效日期和失效日，没有直接返回
        if (!conditionDimensions.contains("entryentity.effectdate")
          || !conditionDimensions.contains("entryentity.expirydate")) {
            // The check needs both effectdate and expirydate among the condition dimensions; with
            // only one or neither there is nothing to compare.
            return;
        }
        //删除生效日期和失效日期
        conditionDimensions.remove("entryentity.effectdate");
        conditionDimensions.remove("entryentity.expirydate");
        // dataindex is part of the split key, so every group holds rows of a single bill; this
        // check only compares entries inside the same bill.
        conditionDimensions.add("dataindex");
        //根据条件维度拆分组
        DataSet[] splitByGroup = pmQuota.splitByGroup(conditionDimensions.toArray(new String[conditionDimensions.size()]));

        //校验数据错误信息
        String msg = String.format(ResManager.loadKDString("相同配额类型中，配额类型条件维度值相同的数据，" +
          "生效日期和失效日期存在重复，请修改。", "QuotaDimensionValidator_4", sysTem, new Object[0]), conditionDimensionsName);
        //同一组内，生效日期和失效日期排序，生效日期第一列由小到大，
        // 由于是时递增排序的，此处在组内进行生效日期失效日期的校验操作
        //List of Map
        List<Map<Integer, List<Object[]>>> groupList = new ArrayList<>(16);
        // Rows are sorted by effect date, then expiry date, before being collected, so each list
        // below is in ascending date order.
        for(DataSet dataSet : splitByGroup){
            //order by effect_date, expiry_date
            DataSet orderBy = dataSet.orderBy(new String[]{"entryentity.effectdate asc",
              "entryentity.expirydate asc" });
            //need key=dataindex  value = list data
            //按数据索引分组
            Map<Integer, List<Object[]>> groupBillMap = new HashMap<>();
            while (orderBy.hasNext()) {
                Row row = orderBy.next();
                Integer dataIndex = row.getInteger("dataindex");
                Date effectdate = row.getDate("entryentity.effectdate");
                Date expirydate = row.getDate("entryentity.expirydate");
                //按数据索引分组，一条数据对应一个生效日期和失效日期
                List<Object[]> list = groupBillMap.computeIfAbsent(dataIndex, key -> new ArrayList<>());
                list.add(new Object[]{dataIndex, effectdate, expirydate});
            }
            groupList.add(groupBillMap);
        }

        //依次循环组内拆分后的日期，校验生效与失效的合理性
        for(Map<Integer, List<Object[]>> groupBillMap: groupList){
            // Each list is walked pairwise, always comparing an entry with the one right before it
            // in date order.
            for (Map.Entry<Integer, List<Object[]>> entry : groupBillMap.entrySet()) {
                Integer dataIndex = entry.getKey();
                Date preValidDate = null;
                Date preInValidDate = null;
                List<Object[]> value = entry.getValue();

                // An overlap exists when the two ranges differ and the previous expiry is on or
                // after the current effect date. Example: 02/13–02/18 then 02/16–02/20 gives 02/18
                // ≥ 02/16, which is an error. Two identical ranges are not reported here.
                for (Object[] obj : value) {
                    Date curValidDate = (Date) obj[1];
                    Date curInValidDate = (Date) obj[2];

                    /**
                     * 配额类型条件维度值相同的数据，生效日期和失效日期不完全相同，
                     * 且前一条数据的失效日期不早于当前这条数据的生效日期(有相交)则提示错误，并结束该数据的校验
                     */
                    if (preValidDate != null
                      && preInValidDate != null
                      && (preValidDate.compareTo(curValidDate) != 0
                      || preInValidDate.compareTo(curInValidDate) != 0)
                      && preInValidDate.compareTo(curValidDate) >= 0) {
                        if (errorData.add(dataIndex)) {
                            addErrorMessage(getDataEntities()[dataIndex], msg);
                        }
                        // One overlap is enough to report the bill, so the rest of its entries in
                        // this group are skipped.
                        break;
                    }

                    // Only the immediately preceding range is kept, not the widest range seen so
                    // far.
                    preValidDate = curValidDate;
                    preInValidDate = curInValidDate;
                }
            }
        }
    }

    /**
     * 相同配额类型，配额类型条件维度值相同时，当前数据与库中数据的生效日期和失效日期存在重叠，则校验不通过
     * @param pmQuota
     * @param quotaDimensionMap
     */
    private void checkDateUniqueInAll(DataSet pmQuota, Map<String, Object> quotaDimensionMap, Set<Integer> errorData) {
        /**
         * 相同配额类型，配额类型条件维度值相同的数据，生效日期和失效日期存在重叠，则校验不通过
         *
         * segment      orgId      matId  生效日期   失效日期
         *    无          X          10    2022/02/13 2022/02/18
         *    无          X          10    2022/02/13 2022/02/18
         *
         * supplyRank   orgId      matId     supplyRank  生效日期   失效日期
         *     11         X          10         1         2022/02/14 2022/02/16
         *     12         X          10         2         2022/02/14 2022/02/16
         */
        List<String> conditionDimensions = new ArrayList<>(8);
        // Copied so the removals below leave the shared configuration list unchanged.
        conditionDimensions.addAll((List<String>) quotaDimensionMap.get("conditiondimension"));
        //字段过滤，拆分组
        Set<String> selectFields = new HashSet<>(16);
        selectFields.add("dataindex");
        for (String dimension : conditionDimensions) {
            selectFields.add(dimension);
            if (dimension.startsWith("entryentity.")) {
                selectFields.add("entryentity.seq");
            }
        }
        // The selection and distinct() happen before the date test below, which returns without
        // using the result when either date is not a condition dimension.
        pmQuota = pmQuota.select(selectFields.toArray(new String[selectFields.size()])).distinct();
        if(!conditionDimensions.contains("entryentity.effectdate") || !conditionDimensions.contains("entryentity.expirydate")) {
            return;
        }
        //删除生效日期和失效日期
        conditionDimensions.remove("entryentity.effectdate");
        // Unlike the self check, dataindex is not added to the split key, so stored and current
        // rows with equal condition values share a group and are compared across bills.
        conditionDimensions.remove("entryentity.expirydate");
        //根据条件维度拆分组
        DataSet[] splitByGroup = pmQuota.splitByGroup(conditionDimensions.toArray(new String[conditionDimensions.size()]));
        //校验数据错误信息
        String msg = ResManager.loadKDString("相同配额类型中，配额类型条件维度值相同的数据，生效日期和失效日期存在重复，请修改。", "QuotaDimensionValidator_4", sysTem,new Object[0]);
        //同一组内，生效日期和失效日期排序，生效日期第一列由小到大，
        //由于是时递增排序的，将当前行的生效日期与此前各行最大的失效日期比较是否有交集
        for(DataSet dataSet : splitByGroup){
            //order by effect_date, expiry_date
            DataSet orderByDate = dataSet.orderBy(new String[]{"entryentity.effectdate asc",
              "entryentity.expirydate asc" });
            // preDate is the latest expiry date seen so far in the group, and preDataIndex is the
            // bill that owns it.
            Date preDate = null;
            Integer preDataIndex = null;
            while (orderByDate.hasNext()) {
                Row row = orderByDate.next();
                Date curValidDate = row.getDate("entryentity.effectdate");
                Date curInValidDate = row.getDate("entryentity.expirydate");
                Integer dataIndex = row.getInteger("dataindex");
                // The first row only seeds the running maximum; it has nothing earlier to overlap
                // with.
                if(preDataIndex == null) {preDataIndex = dataIndex; preDate = curInValidDate; continue;}
                // Rows missing either date take part in neither comparison nor the running
                // maximum.
                if(curValidDate == null || curInValidDate == null) continue;
                // Rows of the same bill are not compared with each other here. Example: a stored
                // row (-1) for 02/14–02/16 and current bill 0 for 02/14–02/16: whichever comes
                // second finds the other's expiry 02/16 ≥ 02/14, and only bill 0 is reported
                // because -1 rows get no message.
                if(!dataIndex.equals(preDataIndex) && preDate != null && preDate.compareTo(curValidDate) >= 0) {
                    if(dataIndex != -1 && errorData.add(dataIndex)) {addErrorMessage(getDataEntities()[dataIndex], msg);}
                    if(preDataIndex != -1 && errorData.add(preDataIndex)) {addErrorMessage(getDataEntities()[preDataIndex], msg);}

                }
                // The maximum and its owner move only when the current expiry is strictly later,
                // so on ties the earlier row stays the reference.
                if(preDate == null || curInValidDate.compareTo(preDate) > 0) {
                    preDate = curInValidDate;
                    preDataIndex = dataIndex;
                }
            }
        }
    }


    /**
     * 检查优先级相同，配额比例是否100%
     * @param dataSet
     * @param quotaDimensionMap
     */
    private void checkQuotaRatio(DataSet dataSet, Map<String,Object> quotaDimensionMap) {
        //相同配额类型，配额类型条件维度值相同的数据相同优先级的累计比例不等于100%

        List<String> dimensionFields = (List<String>) quotaDimensionMap.get("conditiondimension");
        // This list is the one held in quotaDimensionMap, so the added dataindex entry stays in it
        // after this call; with dataindex in the key, ratios are summed per bill and per set of
        // condition values.
        dimensionFields.add("dataindex");
        // segment       orgid matid supplyRank.   生效日期   失效日期
        //    无         x     1       10           2022/02/14 2022/02/18
        //  split by dimensions
        DataSet[] dimensionGroups = dataSet.splitByGroup(dimensionFields.toArray(new String[dimensionFields.size()]));
        // Within one bill and condition-value group, rows are split again by supply rank so that
        // each priority is summed separately.
        for(DataSet group: dimensionGroups) {
            //group list per row single dimension
            //split group by priority
            DataSet[] priorityGroups = group.splitByGroup(new String[]{"entryentity.supplyrank"});
            // ratioList collects dataindex and entry seq of the current priority group, so that
            // every row of a failing group can be reported.
            for(DataSet priorityGroup : priorityGroups) {
                List<Object[]> ratioList = new ArrayList<>(16);
                // Sorting by seq descending only affects the order in which the row messages are
                // added.
                priorityGroup = priorityGroup.orderBy(new String[]{"entryentity.seq desc"});
                BigDecimal ratio = BigDecimal.ZERO;
                // The quota rates of all rows in the priority group are summed into ratio.
                while (priorityGroup.hasNext()) {
                    Row row = priorityGroup.next();
                    Integer dataIndex = row.getInteger("dataindex");
                    Integer seq = row.getInteger("entryentity.seq");
                    BigDecimal quotarate = row.getBigDecimal("entryentity.quotarate");
                    //add ratio
                    ratio = ratio.add(quotarate);

                    ratioList.add(new Object[]{dataIndex, seq});
                }
                // compareTo ignores scale, so 100.00 counts as 100. Example: rank 1 rows with 60
                // and 30 sum to 90, so both rows get the message with their own seq.
                if(ratio.compareTo(new BigDecimal(100)) != 0){
                    for (Object[] obj : ratioList) {
                        Integer dataIndex = (Integer) obj[0];
                        Integer seq = (Integer) obj[1];
                        // Rows from stored records (-1) or with no index get no message.
                        if (dataIndex != null && dataIndex!= -1) {
                            addErrorMessage(getDataEntities()[dataIndex], String.format(ResManager.loadKDString("第%1$s行，配额类型中条件维度值相同的数据，" +
                              "同一优先级配额比例不为100，请修改。", "QuotaDimensionValidator_6", sysTem, new Object[0]), seq));
                        }
                    }
                }
                // The list is emptied before the next priority group so that rows are not reported
                // twice.
                ratioList.clear();
            }
        }
    }

    /**
     * 条件维度值存在重复时，结果维度值是否相同
     * @param dataSet
     * @param quotaDimensionMap
     */
    private void checkResultUnique(DataSet dataSet, Map<String,Object> quotaDimensionMap) {
        //1.判断条件维度是否存在重复，利用dataSet groupby  条件维度 + dataIndex 分组；
        List<String> conDimensions = (List<String>) quotaDimensionMap.get("conditiondimension");
        //追加dataIndex, 方便校验错误添加到指定数据行
        conDimensions.add("dataindex");
        //2.条件维度相同时，判断结果维度有重复数据
        List<String> resultDimensions = (List<String>)quotaDimensionMap.get("resultdimension");
        //根据条件维度分组
        DataSet[] splitByGroups = dataSet.splitByGroup(conDimensions.toArray(new String[conDimensions.size()]));
        // repeatData holds the rows of one result-value group at a time. The condition key
        // includes dataindex, which is added to the shared configuration list just above, so only
        // entries of the same bill are compared.
        List<Object[]> repeatData = new ArrayList<>(16);
        //校验条件维度是否全部相同
        for (DataSet splitByGroup : splitByGroups) {
            //根据结果维度分组
            DataSet[] resultGroups = splitByGroup.splitByGroup(resultDimensions.toArray(new String[resultDimensions.size()]));
            String conDimensionsName = "";
            if(!CommonUtils.isNull(quotaDimensionMap.get("condimensionallname"))) {
                conDimensionsName = ((String) quotaDimensionMap.get("condimensionallname")).replace('+', '、');
            }
            String resultDimensionsName = "";
            if(!CommonUtils.isNull(quotaDimensionMap.get("rsltdimensionallname"))){
                resultDimensionsName = ((String)quotaDimensionMap.get("rsltdimensionallname")).replace('+','、');
            }
            for(DataSet result : resultGroups){
                while(result.hasNext()){
                    Row row = result.next();
                    Integer dataIndex = row.getInteger("dataindex");
                    Integer seq = row.getInteger("entryentity.seq");
                    repeatData.add(new Object[]{dataIndex, seq});
                }
                //如果结果维度存在重复
                if(repeatData.size() > 1){
                    // A result group with more than one row means that entries of one bill have
                    // equal condition values and equal result values; every such row is reported
                    // with its seq as the first format argument.
                    String resourceID = "QuotaDimensionValidator_1";
                    String msg = ResManager.loadKDString("第%1$s行，配额类型条件维度值相同的数据，" +
                        "结果维度字段值存在重复，请修改。", resourceID, sysTem, new Object[0]);
                    for(Object[] data: repeatData){
                        Integer dataIndex = (Integer) data[0];
                        //库中数据(-1)不添加错误信息
                        if (-1 != dataIndex)
                            addErrorMessage(getDataEntities()[dataIndex], String.format(msg, data[1], conDimensionsName, resultDimensionsName));
                    }
                }
                // Cleared after each result group so that counts do not carry over to the next
                // group.
                repeatData.clear();
            }
        }
    }


    /**
     * grouped current bill datas
     * @param curBillMap  datas to group by category
     * @param quotaCategoryMap quota category map
     */
    private void prepareData(Map<Long, List<ExtendedDataEntity>> curBillMap, Map<Long, DynamicObject> quotaCategoryMap) {
        //group by quota category
        //current bill map
        for(ExtendedDataEntity data : dataEntities) {
            DynamicObject bill = data.getDataEntity();
            DynamicObject quotaCategory = bill.getDynamicObject("quotacategory");
            // Bills without a quota category are skipped here and so are never checked by this
            // validator.
            if(quotaCategory != null) {
                // The category id becomes the grouping key; the category object itself is kept so
                // the helper can be called once per category.
                Long quotaCategoryId = (Long) quotaCategory.getPkValue();
                List<ExtendedDataEntity> groupList = curBillMap.get(quotaCategoryId);
                if(groupList == null) {
                    groupList = new ArrayList<>();
                    curBillMap.put(quotaCategoryId, groupList);
                }
                groupList.add(data);
                quotaCategoryMap.put(quotaCategoryId, quotaCategory);
            }
        }
    }

    /**
     * query sql data by category ids
     * @param quotaCategoryId categoryId
     * @param quotaDimensionMap quotadimension
     */
    private DataSet queryData(List<ExtendedDataEntity> bills, Long quotaCategoryId, Map<String,Object> quotaDimensionMap) {
        //query quotas by category id

        QFilter qFilter = new QFilter("quotacategory", "=", quotaCategoryId);
        // Only records whose status is not "A" are loaded as stored data; status "A" records come
        // only from the current batch.
        qFilter = qFilter.and(new QFilter("status", "!=", "A"));
        MainEntityType purquotaEntityType = MetadataServiceHelper.getDataEntityType("pm_purquota");
        Map<String, IDataEntityProperty> purquotaFld = purquotaEntityType.getFields();
        // For each condition field, the query is narrowed to the basedata ids the current bills
        // use, which keeps the stored rows to those that could match.
        List<String> condimensionall = (List<String>)quotaDimensionMap.get("conditiondimensionall");
        for(String condDimension : condimensionall) {
            Set<Object> fldIds = new HashSet<>(16);
            // A header-level basedata field on pm_purquota: the ids of every filtered bill are
            // collected and an "in" filter is added.
            if(purquotaFld.containsKey(condDimension) && purquotaFld.get(condDimension) instanceof BasedataProp) {
                for(ExtendedDataEntity dataEntity : bills){
                    DynamicObject bill = dataEntity.getDataEntity();
                    fldIds.add(bill.getLong(condDimension + ".id"));
                }
                qFilter = qFilter.and(new QFilter(condDimension, "in", fldIds));
            }
            // Only "entry.field" paths with exactly two parts are handled; the entry type of each
            // bill decides whether the field is basedata.
            if(condDimension.contains(".")) {
                String[] strs = condDimension.split("\\.");
                if(strs.length == 2) {
                    for(ExtendedDataEntity dataEntity : bills){
                        DynamicObject bill = dataEntity.getDataEntity();
                        DynamicObjectCollection entrys = bill.getDynamicObjectCollection(strs[0]);
                        // fldIds is reused across all bills, so the id set keeps growing as each
                        // bill's entries are added, and a filter is added for each bill that has
                        // the field.
                        EntryType entrysType = (EntryType) entrys.getDynamicObjectType();
                        Map<String, IDataEntityProperty> entryFld = entrysType.getFields();
                        if(entryFld.containsKey(strs[1]) && entryFld.get(strs[1]) instanceof BasedataProp) {
                            for(DynamicObject entry : entrys) {
                                fldIds.add(entry.getLong(strs[1] + ".id"));
                            }
                            qFilter = qFilter.and(new QFilter(condDimension, "in", fldIds));
                        }
                    }

                }
            }
        }
        // All conditions are ANDed into a single QFilter, which is passed as a one-element array.
        QFilter[] filters = new QFilter[]{qFilter};
        //string join dynamic fields
        Set<String> selectFields = new HashSet<>();
        List<String> conditiondimensionall =(List<String>) quotaDimensionMap.get("conditiondimensionall");
        List<String> resultdimensionall = (List<String>) quotaDimensionMap.get("resultdimensionall");
        selectFields.addAll(conditiondimensionall);
        selectFields.addAll(resultdimensionall);
        // Besides the dimension fields, the query returns the entry fields that the ratio and
        // result checks read: seq, quotarate and supplyrank.
        selectFields.add("number");
        selectFields.add("quotacategory");
        selectFields.add("status");
        selectFields.add("enable");
        //entry fields
        selectFields.add("entryentity.seq");
        selectFields.add("entryentity.quotarate");
        selectFields.add("entryentity.supplyrank");
        // Every stored row gets the constant -1 as dataindex, which the checks use to tell stored
        // rows from current ones.
        selectFields.add("-1 as dataindex");
        StringJoiner joiner = new StringJoiner(",");
        for(String field : selectFields) {
            joiner.add(field);
        }
        //query sql data
        return QueryServiceHelper.queryDataSet("queryPmQuota", "pm_purquota", joiner.toString(), filters, null);
    }

    private DataSet convertToDataSet(List<ExtendedDataEntity> bills, RowMeta rowMeta){
        // Values are filled by field name following the stored DataSet's RowMeta, so both DataSets
        // have the same columns in the same order and can be unioned.
        String[] fields = rowMeta.getFieldNames();
        List<Object[]> currentData = new ArrayList<>();
        //每条分录一行，dataindex列为单据数据索引
        for(ExtendedDataEntity dataEntity : bills){
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObjectType mainObjectType = bill.getDynamicObjectType();
            DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("entryentity");
            // Each entry yields one row carrying header values repeated; a bill with no entries
            // contributes no rows.
            for(DynamicObject entry: entryEntity){
                Object[] row = new Object[fields.length];
                for(int i = 0; i< fields.length; i++)
                {
                    String field = fields[i];
                    if(field.equals("dataindex")){
                        // The bill's index in the validator's data entities, later used to find
                        // the bill in getDataEntities() when adding errors.
                        row[i] = dataEntity.getDataEntityIndex();
                    }else if(field.contains("entryentity.")) {
                        // Entry fields are read from the entry after stripping the "entryentity."
                        // prefix.
                        String entryField = field.replace("entryentity.", "");
                        DynamicProperty property = entryEntity.getDynamicObjectType().getProperty(entryField);
                        // Basedata values are stored as their id, or null when empty, so they
                        // compare with the id values returned by the query.
                        if(property instanceof BasedataProp){
                            DynamicObject object = (DynamicObject) entry.get(entryField);
                            if(object != null)
                                row[i] = object.getLong("id");
                            else row[i] = null;
                        }else
                            row[i] = entry.get(entryField);
                    } else {
                        DynamicProperty property = mainObjectType.getProperty(field);
                        if(property instanceof BasedataProp){
                            DynamicObject object = (DynamicObject) bill.get(field);
                            if(object != null)
                                row[i] = object.getLong("id");
                            else
                                row[i] = null;
                        } else
                            row[i] = bill.get(field);
                    }
                }
                currentData.add(row);
            }
        }
        // The in-memory DataSet uses the same RowMeta as the query result, which the union in
        // checkDataUnique relies on.
        DataSet quotaData = Algo.create("createCurrentQuotaData").createDataSet(currentData, rowMeta);
        return quotaData;
    }


}
