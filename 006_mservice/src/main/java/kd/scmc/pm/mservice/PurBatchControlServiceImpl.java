/*
 * Answers purchase batch-quantity lookups, one request at a time, where each request carries an
 * org, a business date and entry rows. It gathers the master material, material group and supplier
 * ids of complete rows. It then loads audited, enabled, unfrozen source-list entries valid on that
 * date, keyed as org_material_group_supplier. Each row tries a material-level match first, then a
 * group-level one; a matched row yields min, max and packing quantities and is removed from the
 * caller's entry list. Rows left unmatched take their quantities from the material purchase-info
 * record instead.
 */
package kd.scmc.pm.mservice;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.pm.business.pojo.SourceListInfo;
import kd.scmc.pm.enums.EnableStatusEnum;
import kd.scmc.pm.enums.FrozenStatusEnum;
import kd.scmc.pm.enums.SourceListTypeEnum;
import kd.scmc.pm.enums.StatusEnum;

/**
 * 获取采购批次控制信息 服务实现
 */
public class PurBatchControlServiceImpl {
    
    private static final Log log = LogFactory.getLog(PurBatchControlServiceImpl.class);
    
    /**
     * Returns one map per row that got quantities, with matched rows of each request ahead of that
     * request's fallback rows; rows that match nothing and have no purchase-info record produce
     * nothing.
     */
    public List<Map<String, Object>> queryPurBatchControl(List<Map<String, Object>> params) {
        List<Map<String, Object>> result = new ArrayList<>(10);
        // Null or empty input gives an empty list, not null.
        if (params == null || params.isEmpty()) {
            return result;
        }
        for (Map<String, Object> param : params) {
            Object orgObj = param.get("org");
            if (orgObj == null) {
                continue;
            }
            // The org may arrive as a Long or as anything whose toString is numeric; a non-numeric
            // value throws NumberFormatException out of the method.
            Long org = (orgObj instanceof Long) ? (Long)orgObj : Long.parseLong(orgObj.toString());

            // Requests whose date is missing or unparsable are skipped whole.
            Date biztime = getBizTime(param);
            if(biztime == null)
                continue;

            Object entry = param.get("entry");
            // The entry value must be a non-empty List of row maps, or the request is skipped.
            if (!(entry instanceof List))
                continue;
            if (((List)entry).isEmpty())
                continue;
            
            List<Map<String, Object>> entryList = (List<Map<String, Object>>)entry;
            
            // The sets remove duplicate ids so that the source-list query filters stay short.
            Set<Long> materialMasterIds = new HashSet<>(10);
            Set<Long> supplierIds = new HashSet<>(10);
            Set<Long> materialGrpIds = new HashSet<>(10);
            
            for (Map<String, Object> row : entryList) {
                Object materialObj = row.get("material");
                Object materialmasterObj = row.get("materialmaster");
                Object materialgroupObj = row.get("materialgroup");
                Object supplierObj = row.get("supplier");
                // A row missing any of the four keys is ignored here, in the matching pass and in
                // the fallback pass, so it never appears in the output.
                if (materialObj == null || materialmasterObj == null || materialgroupObj == null || supplierObj == null) {
                    continue;
                }
                Long materialmaster = (materialmasterObj instanceof Long) ? (Long)materialmasterObj : Long.parseLong(materialmasterObj.toString());
                Long materialgroup = (materialgroupObj instanceof Long) ? (Long)materialgroupObj : Long.parseLong(materialgroupObj.toString());
                Long supplier = (supplierObj instanceof Long) ? (Long)supplierObj : Long.parseLong(supplierObj.toString());

                materialMasterIds.add(materialmaster);
                materialGrpIds.add(materialgroup);
                supplierIds.add(supplier);
            }

            //查询相关的寻源协议
            Map<String, SourceListInfo> sourceListInfoMap = querySourceListInfo(org, biztime, materialMasterIds, supplierIds, materialGrpIds);
            
            materialMasterIds = null;
            supplierIds = null;
            materialGrpIds = null;

            // 部分物料-供应商维度没有寻源协议
            Set<Long> noSourceListMatSet = new HashSet<>(10);

            // An explicit iterator lets matched rows be removed during the loop; whatever remains
            // in entryList is what the fallback pass scans.
            Iterator<Map<String, Object>> iterator = entryList.iterator();
            while (iterator.hasNext()) {
                Map<String, Object> row = iterator.next();
                Object materialObj = row.get("material");
                Object materialmasterObj = row.get("materialmaster");
                Object materialgroupObj = row.get("materialgroup");
                Object supplierObj = row.get("supplier");
                if (materialObj == null || materialmasterObj == null || materialgroupObj == null
                        || supplierObj == null) {
                    continue;
                }
                Long materialmaster = (materialmasterObj instanceof Long) ? (Long)materialmasterObj : Long.parseLong(materialmasterObj.toString());
                Long materialgroup = (materialgroupObj instanceof Long) ? (Long)materialgroupObj : Long.parseLong(materialgroupObj.toString());
                Long supplier = (supplierObj instanceof Long) ? (Long)supplierObj : Long.parseLong(supplierObj.toString());
                Long material = (materialObj instanceof Long) ? (Long)materialObj : Long.parseLong(materialObj.toString());

                // The material-level key puts 0 in the group slot and the group-level key puts 0
                // in the material slot. For example, org 1, master 5, group 7 and supplier 9 try
                // "1_5_0_9" first, then "1_0_7_9".
                String dimenKey = getDimenKey(org, materialmaster, 0L, supplier);
                SourceListInfo sourceListInfo = sourceListInfoMap.get(dimenKey);
                if (sourceListInfo == null) {
                    dimenKey = getDimenKey(org, 0L, materialgroup, supplier);
                    sourceListInfo = sourceListInfoMap.get(dimenKey);
                }

                if (sourceListInfo == null) {
                    // This stores the row's material id, not its master id, because the fallback
                    // loads purchase-info records by this id.
                    noSourceListMatSet.add(material);
                    continue;
                }

                Map<String, Object> outParam = buildResult(org, biztime, material, supplier, sourceListInfo);
                if (outParam == null) {
                    continue;
                }
                result.add(outParam);
                iterator.remove();

            }
            // Fallback results are appended after this request's matched results.
            result.addAll(addNoSourcePurBatchInfo(noSourceListMatSet, entryList, org, biztime));
        }
        
        return result;
    }

    private Date getBizTime(Map<String, Object> param) {
        // The formatter is created per call, so it is never shared; SimpleDateFormat is not
        // thread-safe.
        final SimpleDateFormat simpleFomate = new SimpleDateFormat("yyyy-MM-dd");
        Date biztime = null;
        Object biztimeObj = param.get("biztime");
        // A Date is used as is and a String is parsed as yyyy-MM-dd; a parse failure is logged,
        // and any other type returns null.
        if (biztimeObj instanceof Date) {
            biztime = (Date)biztimeObj;
        } else if (biztimeObj instanceof String) {
            try {
                biztime = simpleFomate.parse((String)biztimeObj);
            } catch (ParseException e) {
                log.error("解析日期报错。", e);
            }
        }
        return biztime;
    }

    /**
     * Builds results for unmatched rows from bd_materialpurchaseinfo quantities, using only
     * records whose id is in noSourceListMatSet.
     */
    private List<Map<String, Object>> addNoSourcePurBatchInfo(Set<Long> noSourceListMatSet, List<Map<String, Object>> entryList, Long org, Date biztime) {
        List<Map<String, Object>> result = new ArrayList<>(10);
        if (noSourceListMatSet.isEmpty()) {
            return result;
        }
        // The returned map is keyed by record id, which lets each row look up its material id
        // directly.
        Map<Object, DynamicObject> load = BusinessDataServiceHelper.loadFromCache("bd_materialpurchaseinfo", "maxbillbaseqty,minbillbaseqty,packingbaseqty", new QFilter[]{
                new QFilter("id", "in", noSourceListMatSet)
        });
        for (Map<String, Object> row : entryList) {
            Object materialObj = row.get("material");
            Object materialmasterObj = row.get("materialmaster");
            Object materialgroupObj = row.get("materialgroup");
            Object supplierObj = row.get("supplier");
            if (materialObj == null || materialmasterObj == null || materialgroupObj == null
                    || supplierObj == null) {
                continue;
            }
            Long material = (materialObj instanceof Long) ? (Long)materialObj : Long.parseLong(materialObj.toString());
            Long supplier = (supplierObj instanceof Long) ? (Long)supplierObj : Long.parseLong(supplierObj.toString());
            // A row whose material has no purchase-info record is dropped from the output.
            DynamicObject mat = load.get(material);
            if (mat == null) {
                continue;
            }
            BigDecimal minorderbaseqty = mat.getBigDecimal("minbillbaseqty");
            BigDecimal maxorderbaseqty = mat.getBigDecimal("maxbillbaseqty");
            BigDecimal packingbaseqty = mat.getBigDecimal("packingbaseqty");
            // The arguments go in constructor order: min, then max, then packing.
            SourceListInfo info = new SourceListInfo(minorderbaseqty, maxorderbaseqty, packingbaseqty);
            Map<String, Object> outParam = buildResult(org, biztime, material, supplier, info);
            if (outParam == null) {
                continue;
            }
            result.add(outParam);
        }

        return result;
    }

    private Map<String, Object> buildResult(Long org, Date bizTime, Long material, Long supplier, SourceListInfo info) {
        Map<String, Object> outPutParam = new HashMap<>(10);
        // Returns null rather than a partial map when any input is null; otherwise the map holds
        // seven keys.
        if (info == null || org == null || bizTime == null || material == null || supplier == null) {
            return null;
        }
        outPutParam.put("org", org);
        outPutParam.put("biztime", bizTime);
        outPutParam.put("material", material);
        outPutParam.put("supplier", supplier);
        outPutParam.put("maxbillbaseqty", info.getMaxOrderBaseQty());
        outPutParam.put("minbillbaseqty", info.getMinOrderBaseQty());
        outPutParam.put("packingbaseqty", info.getPackingBaseQty());
        return outPutParam;
    }

    /**
     * Returns source-list quantities keyed by getDimenKey, for the caller to probe with
     * material-level and group-level keys.
     */
    private Map<String, SourceListInfo> querySourceListInfo(Object org, Date biztime, Set<Long> materialMasterIds, Set<Long> supplierIds, Set<Long> materialGrpIds) {
        Map<String, SourceListInfo> result = new HashMap<>(10);
        // Without material or supplier ids no query runs and an empty map is returned.
        if (materialMasterIds.isEmpty() || supplierIds.isEmpty()) {
            return result;
        }
        QFilter q1 = new QFilter("status", "=", StatusEnum.AUDIT.getValue());
        QFilter q2 = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
        QFilter q3 = new QFilter("org", "=", org);
        QFilter q4 = new QFilter("supplier", "in", supplierIds);
        // Both ends of the validity window are inclusive, so an entry effective or expiring on the
        // business date still counts.
        QFilter q5 = new QFilter("entryentity.effectdate", "<=", biztime);
        QFilter q6 = new QFilter("entryentity.expirydate", ">=", biztime);
        QFilter q7 = null;
        QFilter q71 = new QFilter("entryentity.type", "=", SourceListTypeEnum.MATERIAL.getValue());
        QFilter q72 = new QFilter("entryentity.material.masterid", "in", materialMasterIds);
        QFilter q8 = new QFilter("entryentity.frozenstatus", "=", FrozenStatusEnum.UNFROZEN.getValue());
        if (materialGrpIds.isEmpty()) {
            q7 = q71.and(q72);
        } else {
            QFilter q73 = new QFilter("entryentity.type", "=", SourceListTypeEnum.MATERIALGROUP.getValue());
            QFilter q74 = new QFilter("entryentity.materialsort", "in", materialGrpIds);
            // The combined filter is (type material AND master id in set) OR (type group AND group
            // id in set); with no group ids only the material branch applies.
            q7 = q71.and(q72).or(q73.and(q74));
        }

        // Column aliases let the row getters below use short names such as type and material.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pm_sourcelist", "id,org,supplier,status,enable,entryentity.type type,entryentity.material.masterid material,entryentity.materialsort materialsort,entryentity.minbillbaseqty minbillbaseqty,entryentity.maxbillbaseqty maxbillbaseqty,entryentity.packingbaseqty packingbaseqty", new QFilter[]{
                q1, q2, q3, q4, q5, q6,
                q7, q8
        }, null)) {
            for (Row row : dataSet) {
                String type = row.getString("type");
                Long materialId = 0L;
                Long materialGroupId = 0L;
                // Exactly one of the material and group ids is filled and the other stays 0,
                // matching the key shapes the caller builds.
                if (SourceListTypeEnum.MATERIAL.getValue().equals(type)) {
                    materialId = row.getLong("material");
                } else if (SourceListTypeEnum.MATERIALGROUP.getValue().equals(type)) {
                    materialGroupId = row.getLong("materialsort");
                }
                Long sourceListOrgId = row.getLong("org");
                Long sourceListSupplierId = row.getLong("supplier");
                BigDecimal minorderbaseqty = row.getBigDecimal("minbillbaseqty");
                BigDecimal maxorderbaseqty = row.getBigDecimal("maxbillbaseqty");
                BigDecimal packingbaseqty = row.getBigDecimal("packingbaseqty");

                // When two entries produce the same key, the later row in the dataset overwrites
                // the earlier one.
                result.put(getDimenKey(sourceListOrgId,materialId, materialGroupId, sourceListSupplierId),
                        new SourceListInfo(minorderbaseqty, maxorderbaseqty, packingbaseqty));
            }
        }

        return result;
    }

    private String getDimenKey(Long orgId, Long materialId, Long materialGroupId, Long supplierId) {
        StringBuilder sb = new StringBuilder();
        // The key joins four ids with underscores; a null id appends the text "null".
        sb.append(orgId).append('_').append(materialId).append('_').append(materialGroupId).append('_').append(supplierId);
        return sb.toString();
    }

}
