/*
 * Validates and completes purchase quota rows during import. initImportData runs once over every
 * source row and preloads lookups into importTempCache: each referenced org's allowed procedure
 * numbers, the default quota category, and each category's dimension set. beforeImportData then
 * checks each bill against that cache. It fills in a missing category, rejects unknown or disabled
 * categories, and makes the entry procedure required or clears it depending on the category's
 * dimensions. It also rejects procedures outside the org's allowed set. afterImportData copies
 * each row's material master onto the entry. beforeImportData depends on initImportData having run
 * first on the same instance.
 */
package kd.scmc.pm.formplugin.basedata;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;

public class PurQuotaImportPlugin extends AbstractBasePlugIn {
    /**
     * Holds state shared between the import events under three keys. "procedure" maps an org
     * number to its procedure numbers, "defaultquotacategory" holds the default category number,
     * and "dimension" maps a category number to its dimension field keys.
     */
    private Map<String, Object> importTempCache = new HashMap<>();

    @Override
    public void initImportData(InitImportDataEventArgs e) {
        List<Map<String, Object>> sourceDataList = e.getSourceDataList();
        Set<String> orgNumberSet = new HashSet<>();
        Set<String> quotTypeNumberSet = new HashSet<>();
        // Only references imported by number are collected. An org or category given by any other
        // importprop is never loaded, so later lookups for it find nothing.
        for (Map<String, Object> bill : sourceDataList) {
            // 采购组织
            Map<String, Object> orgMap = (Map<String, Object>) bill.get("org");
            if (orgMap != null) {
                String orgImportProp = (String) orgMap.get("importprop");
                if ("number".equals(orgImportProp)) {
                    orgNumberSet.add((String) orgMap.get("number"));
                }
            }
            // 配额类型
            Map<String, Object> quotaCategoryMap = (Map<String, Object>) bill.get("quotacategory");
            if (quotaCategoryMap != null) {
                String quotaTypeImportProp = (String) quotaCategoryMap.get("importprop");
                if ("number".equals(quotaTypeImportProp)) {
                    quotTypeNumberSet.add((String) quotaCategoryMap.get("number"));
                }
            }
        }

        // 采购组织业务关系为采购组织的工序
        Map<Object, DynamicObject> orgMapFromDb = BusinessDataServiceHelper.loadFromCache("bos_org", "id,number",
                new QFilter("number", "in", orgNumberSet).toArray());
        // The org primary key is cast to Long, so this assumes bos_org ids are longs. An org with
        // no related procedures still gets an entry holding an empty set.
        Map<String, Set<String>> orgProcedureMap = new HashMap<>(orgMapFromDb.size());
        for (DynamicObject org : orgMapFromDb.values()) {
            Object pkValue = org.getPkValue();
            Set<String> procedureNumberSet = getProcedureNumberByOrg((Long) pkValue);
            orgProcedureMap.put(org.getString("number"), procedureNumberSet);
        }
        importTempCache.put("procedure", orgProcedureMap);

        // 获取默认配额类型，用于导入时补齐配额类型
        QFilter isDefault = new QFilter("isdefault", "=", Boolean.TRUE);
        QFilter enable = new QFilter("enable", "=", Boolean.TRUE);
        // Only a category that is both default and enabled counts. When none exists,
        // defaultQuotaCategory is null and no default is cached.
        DynamicObject defaultQuotaCategory = BusinessDataServiceHelper.loadSingle("pm_quotacategory",
                "number,condimensionjson", new QFilter[] { isDefault, enable });
        if (defaultQuotaCategory != null) {
            importTempCache.put("defaultquotacategory", defaultQuotaCategory.getString("number"));
        }

        // 获取配额类型的维度，用于判断是否必填
        Map<Object, DynamicObject> quotaCategoryMapFromDb = BusinessDataServiceHelper.loadFromCache("pm_quotacategory",
                "id,number,condimensionjson", new QFilter("number", "in", quotTypeNumberSet).and(new QFilter("enable", "=", "1")).toArray());
        Map<String, Set<String>> quotaCategoryMap = new HashMap<>(16);
        for (DynamicObject category : quotaCategoryMapFromDb.values()) {
            String conDimensionJson = category.getString("condimensionjson");
            // condimensionjson is parsed as a JSON array of field keys, for example
            // ["material","entryentity.procedure"]. beforeImportData later tests this set for
            // "entryentity.procedure".
            Set<String> quotaCategoryNumberSet = JSON.parseObject(conDimensionJson, Set.class);
            quotaCategoryMap.put(category.getString("number"), quotaCategoryNumberSet);
        }
        // The default category is added even when no source row names it. Rows that get the
        // default filled in during beforeImportData can then still find their dimension set.
        if (defaultQuotaCategory != null) {
            String conDimensionJson = defaultQuotaCategory.getString("condimensionjson");
            Set<String> quotaCategoryNumberSet = JSON.parseObject(conDimensionJson, Set.class);
            quotaCategoryMap.put(defaultQuotaCategory.getString("number"), quotaCategoryNumberSet);
        }
        importTempCache.put("dimension", quotaCategoryMap);

    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        // Errors are collected instead of returning at the first one, so one bill reports every
        // failing row before the cancel at the end.
        boolean cancel = false;
        Map<String, Object> sourceData = e.getSourceData();

        Map<String, Object> orgMap = (Map<String, Object>) sourceData.get("org");
        Map<String, Object> quotaCategory = (Map<String, Object>) sourceData.get("quotacategory");

        // 若配额类型为空，则按编码补齐默认配额类型
        if (quotaCategory == null) {
            // The filled-in map uses the same importprop/number shape as a user-supplied
            // reference, so the default is resolved later exactly like an imported number.
            String categoryNumber = (String) importTempCache.get("defaultquotacategory");
            if (StringUtils.isNotEmpty(categoryNumber)) {
                quotaCategory = new HashMap<>();
                quotaCategory.put("importprop", "number");
                quotaCategory.put("number", categoryNumber);
                sourceData.put("quotacategory", quotaCategory);
            }
        }

        if (quotaCategory != null) {
            String quotaCategoryNumber = (String) quotaCategory.get("number");

            Map<String, Set<String>> dimension = (Map<String, Set<String>>) importTempCache.get("dimension");
            if (dimension != null && StringUtils.isNotEmpty(quotaCategoryNumber)) {
                // fields is null when the number was not among the loaded categories, meaning it
                // is missing, disabled, or was not collected. For example, "QC9" absent from the
                // dimension map cancels the bill with a row index of 0.
                Set<String> fields = dimension.get(quotaCategoryNumber);
                // 配额类型实际不存在或被禁用，将不能导入
                if (fields == null) {
                    cancel = true;
                    String msg = ResManager.loadKDString("导入失败，配额类型不存在或已禁用。", "PurQuotaImportPlugin_2", "scmc-pm-formplugin", new Object[0]);
                    e.addCancelMessage(0, 0, msg);
                } else {
                    // 按配额类型的维度校验工序：维度含工序时必填，否则清空工序
                    List<Map<String, Object>> entryentity = (List<Map<String, Object>>) sourceData.get("entryentity");
                    if (entryentity != null) {
                        for (int i = 0; i < entryentity.size(); i++) {
                            Map<String, Object> entry = entryentity.get(i);
                            Map<String, Object> procedure = (Map<String, Object>) entry.get("procedure");

                            // A procedure given by any importprop other than number leaves
                            // procedureNumber null. Under a procedure dimension, that row is
                            // rejected as missing.
                            String procedureNumber = null;
                            if (procedure != null) {
                                String procedureImportProp = (String) procedure.get("importprop");
                                if ("number".equals(procedureImportProp)) {
                                    procedureNumber = (String) procedure.get("number");
                                }
                            }

                            // For example, with fields {"material","entryentity.procedure"}, row 2
                            // with no procedure number adds a message at index 2. Without that
                            // key, each row's procedure is set to null, so it is neither imported
                            // nor checked against the org below.
                            if (fields != null && fields.contains("entryentity.procedure")) {
                                if (StringUtils.isEmpty(procedureNumber)) {
                                    cancel = true;
                                    String msg = ResManager.loadKDString("配额类型为工序委外配额时，请录入工序。", "PurQuotaImportPlugin_0", "scmc-pm-formplugin", new Object[0]);
                                    e.addCancelMessage(i, 0, msg);
                                }
                            } else {
                                // 配额类型不含工序维度时清空工序
                                entry.put("procedure", null);
                            }
                        }
                    }
                }
            }
        }

        if (orgMap != null) {
            String orgImportProp = (String) orgMap.get("importprop");
            // This map is only filled by initImportData. The lookup below depends on that event
            // having run first.
            Map<String, Set<String>> orgProcedureMap = (Map<String, Set<String>>) importTempCache.get("procedure");
            if ("number".equals(orgImportProp)) {
                String orgNumber = (String) orgMap.get("number");
                // This is null when the org number was not found in bos_org. Then every non-empty
                // procedure number in the bill is rejected. For example, org "O1" with {"P1","P2"}
                // rejects a row with "P3" but accepts "P1".
                Set<String> procedureNumberSet = orgProcedureMap.get(orgNumber);

                // 工序是否是采购组织范围内的可用工序
                List<Map<String, Object>> entryentity = (List<Map<String, Object>>) sourceData.get("entryentity");
                if (entryentity != null) {
                    for (int i = 0; i < entryentity.size(); i++) {
                        Map<String, Object> entry = entryentity.get(i);
                        Map<String, Object> procedure = (Map<String, Object>) entry.get("procedure");
                        if (procedure != null) {
                            String procedureImportProp = (String) procedure.get("importprop");
                            if ("number".equals(procedureImportProp)) {
                                String procedureNumber = (String) procedure.get("number");
                                if (StringUtils.isNotEmpty(procedureNumber)
                                        && (procedureNumberSet == null || !procedureNumberSet.contains(procedureNumber))) {
                                    cancel = true;
                                    String msg = String.format(ResManager.loadKDString("“%1$s”不是采购组织已审核可用的工序。", "PurQuotaImportPlugin_1", "scmc-pm-formplugin", new Object[0]), procedureNumber);
                                    e.addCancelMessage(i, 0, msg);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Turning off afterImportData keeps the material master copy from running on a bill that
        // will not be imported.
        if (cancel) {
            e.setCancel(true);
            e.setFireAfterImportData(false);
        }
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);

        // 根据物料设置物料主档
        DynamicObjectCollection entryentity = (DynamicObjectCollection) getModel().getValue("entryentity");
        // The master is set only when the material and its masterid both resolved. Rows without
        // one keep whatever materialmasterid they already had.
        for (DynamicObject entry : entryentity) {
            DynamicObject material = entry.getDynamicObject("material");
            if (material != null && material.getDynamicObject("masterid") != null) {
                entry.set("materialmasterid", material.getDynamicObject("masterid"));
            }
        }
    }

    /**
     * 通过组织，获取业务关系是采购组织的工序的编码列表
     */
    private Set<String> getProcedureNumberByOrg(Long pkValue) {
        Set<String> procedureNumberSet = new HashSet<>(16);
        // Looks up orgs related to this one in the "fromorg" direction, with target view type "02"
        // and no source view type.
        OrgRelationParam orgRelationParam = new OrgRelationParam();
        orgRelationParam.setFromViewType(null);
        orgRelationParam.setToViewType("02");
        orgRelationParam.setOrgId(pkValue);
        orgRelationParam.setDirectViewType("fromorg");
        List<Long> bizRelationOrgIds = OrgUnitServiceHelper.getBizRelationOrgIds(orgRelationParam);
        if (bizRelationOrgIds != null && bizRelationOrgIds.size() > 0) {
            // The base-data filter limits procedures to those visible to the related orgs, and the
            // extra condition keeps only enabled ones.
            QFilter filter = BaseDataServiceHelper.getBaseDataFilter("mpdm_workprocedure", bizRelationOrgIds, true);
            if (filter != null) {
                filter.and(new QFilter("enable", "=", "1"));
                Map<Object, DynamicObject> procedureMap = BusinessDataServiceHelper.loadFromCache("mpdm_workprocedure",
                        "number", filter.toArray());
                if (procedureMap != null && procedureMap.size() > 0) {
                    for (DynamicObject procedure : procedureMap.values()) {
                        String number = procedure.getString("number");
                        procedureNumberSet.add(number);
                    }
                }
            }
        }
        // Returns an empty set, never null, when there are no related orgs, no filter, or no
        // enabled procedures.
        return procedureNumberSet;
    }
}
