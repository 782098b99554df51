/*
 * Imports purchase order batch change bills and checks each imported row before it is saved.
 * initImportData loads the user's permitted purchase orgs once into tempCache. beforeImportData
 * reads that list, so initImportData must run first, or every row fails the org check.
 * beforeImportData then checks the purchase group and operator and rewrites matched references to
 * plain ids. afterImportData fills header defaults and copies each line's source purchase order
 * entry, matched by bill number and entry seq, before working out the changed base quantity.
 */
package kd.scmc.pm.formplugin.order;

import java.math.BigDecimal;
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
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mpscmm.msbd.business.helper.SysParamHelper;
import kd.mpscmm.msbd.changemodel.common.enums.BatChangeStatusEnum;
import kd.scmc.pm.business.helper.BillImportHelper;
import kd.scmc.pm.business.helper.BillQtyAndUnitHelper;
import kd.scmc.pm.business.helper.OperatorGroupHelper;
import kd.scmc.pm.business.helper.OrgHelper;
import kd.scmc.pm.enums.StatusEnum;

/**
 * @Title: BatXPurOrderBillImportPlugin
 * @Description: 采购订单批量变更_导入
 */
public class BatXPurOrderBillImportPlugin extends AbstractFormPlugin {

    /**
     * Per-instance cache shared by all import callbacks: "hasPermissionOrg" holds the permitted
     * org id list, and "<orgId>_<propName>OrgFilter" holds per-org base data filters.
     * getBaseDataFromCache also reads keys shaped "<propName>_<value>".
     */
    private Map<String, Object> tempCache = new HashMap<>();

    /**
     * Runs at the start of an import batch. It returns before loading permissions when there are
     * no source rows, so the permission list is only fetched once some data arrives.
     */
    @Override
    public void initImportData(InitImportDataEventArgs e) {
        IDataModel model = (IDataModel) e.getSource();
        IPageCache pageCache = this.getPageCache();

        List<Map<String, Object>> sourceDataList = e.getSourceDataList();
        // With no rows nothing is cached, and no beforeImportData call follows for this batch.
        if (sourceDataList.isEmpty()) {
            return;
        }

        // 根据实际数据生成符合标准的billcreatetype
        BillImportHelper.billCreTypeFlag(pageCache, sourceDataList);

        // 获取权限内的采购组织
        List<Long> hasPermissionOrg = (List<Long>) tempCache.get("hasPermissionOrg");
        // Fetched once per plugin instance; later batches reuse the cached list, so a change to
        // permissions during the same import is not seen.
        if (hasPermissionOrg == null) {
            hasPermissionOrg = OrgHelper.getHasPermissionOrg(model.getDataEntityType().getName(), "02");
            tempCache.put("hasPermissionOrg", hasPermissionOrg);
        }
    }


    /**
     * Validates one source row at a time and marks a failing row with setCancel plus
     * setFireAfterImportData(false), so afterImportData is not fired for it. The checks do not
     * stop at the first failure, so several failing checks can each set a message on the same row.
     */
    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {

        Map<String, Object> data = e.getSourceData();
        // Resolves the org column through the default "id" lookup. A row with no org value, or one
        // that matches no org, skips every check below.
        DynamicObject org = getBaseDataFromCache(data, "org", "bos_org", null, null);
        if (org == null) {
            return;
        }

        // 获取权限内的采购组织
        @SuppressWarnings("unchecked") List<Long> hasPermissionOrg = (List<Long>) tempCache.get("hasPermissionOrg");
        // A null list, meaning initImportData never cached one, rejects every row here, not just
        // those from other orgs.
        if (hasPermissionOrg == null || !hasPermissionOrg.contains(org.getPkValue())) {
            Object orgs = data.get("org");
            // The formatted map names the key property under "importprop" and holds that
            // property's value under the named key, e.g. {"importprop":"number","number":"1001"}.
            // So propMap.get(propMap.get("importprop")) yields the value the user typed.
            Map<?, ?> propMap = BillImportHelper.format4ImportAndApi(orgs);
            e.setCancel(true);
            e.setCancelMessage(String.format(
                    ResManager.loadKDString("采购组织【%1$s】不在用户权限范围内。", "BatXPurOrderBillImportPlugin_0", "scmc-pm-formplugin",
                            new Object[0]), propMap.get(propMap.get("importprop"))));
            e.setFireAfterImportData(false);
            return;
        }

        // 获取是否启用业务组隔离
        Object operatorGroupIsolate =
                SysParamHelper.getSysParam4pm((Long) org.getPkValue(), "foperatorgroupisolate");
        Map<?, ?> operatorGroupMap = BillImportHelper.format4ImportAndApi(data.get("h_operatorgroup"));
        Map<?, ?> operatorMap = BillImportHelper.format4ImportAndApi(data.get("h_operator"));
        // Group and operator checks run only when the org parameter comes back as a Boolean. Any
        // other result, including null, skips them all, whether isolation is on or off.
        if (operatorGroupIsolate instanceof Boolean) {
            DynamicObject operatorGroup = null;
            // 转换关联资料
            if (operatorGroupMap != null) {
                // The group must match the typed value, be usable by this org (filter cached per
                // org) and have at least one entry not marked invalid. All three filters are
                // passed explicitly because a supplied filter array replaces the lookup's default
                // filter.
                QFilter operatorgroupOrgFilter = getBaseDataOrgFilterFromCache(org, "operatorgroup", "bd_operatorgroup");
                QFilter invalidFilter = new QFilter("entryentity.invalid", QCP.equals, false);
                operatorGroup = getBaseDataFromCache(data, "h_operatorgroup", "bd_operatorgroup",
                        "id,operatornumber,operatorname,invalid",
                        new QFilter[]{
                                new QFilter((String) operatorGroupMap.get("importprop"), QCP.equals, operatorGroupMap.get(operatorGroupMap.get("importprop"))),
                                operatorgroupOrgFilter, invalidFilter});
                // A missing group cancels the row, but the checks go on with operatorGroup left
                // null, so the membership and operator-in-group checks below are skipped.
                if (operatorGroup == null) {
                    e.setCancel(true);
                    e.setCancelMessage(String.format(
                            ResManager.loadKDString("采购组“%1$s”不是采购组织可用的采购组。",
                                    "BatXPurOrderBillImportPlugin_1", "scmc-pm-formplugin", new Object[0]),
                            operatorGroupMap.get(operatorGroupMap.get("importprop"))));
                    e.setFireAfterImportData(false);
                }
            }
            // 启用业务组隔离，校验当前登录用户是否在该采购组内
            if ((Boolean) operatorGroupIsolate) {
                // With isolation on, an empty operator column is an error by itself, even if a
                // group was given.
                if (operatorMap == null) {
                    e.setCancel(true);
                    e.setCancelMessage(String.format(
                            ResManager.loadKDString("当前采购组织已启用业务组隔离，请填写采购员。",
                                    "BatXPurOrderBillImportPlugin_2", "scmc-pm-formplugin", new Object[0])));
                    e.setFireAfterImportData(false);
                }
                // Membership check: the current user must be a valid operator of type "CGZ" inside
                // the chosen group. An empty result cancels the row.
                if (operatorGroup != null) {
                    QFilter operatorIdFilter =
                            new QFilter("operatorid", QCP.equals, UserServiceHelper.getCurrentUserId());
                    QFilter operatorGrpTypeFilter = new QFilter("opergrptype", QCP.equals, "CGZ");
                    QFilter validFilter = new QFilter("invalid", QCP.equals, Boolean.FALSE);
                    QFilter operatorGrpIdFilter = new QFilter("operatorgrpid", QCP.equals, operatorGroup.getPkValue());
                    // 查找当前登录用户所在的采购组
                    Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(
                            "bd_operator", "id,operatorgrpid",
                            new QFilter[]{operatorIdFilter, operatorGrpTypeFilter, validFilter, operatorGrpIdFilter});
                    if (map == null || map.isEmpty()) {
                        e.setCancel(true);
                        e.setCancelMessage(String.format(
                                ResManager.loadKDString("采购组“%1$s”不是当前登录用户所在的采购组。",
                                        "BatXPurOrderBillImportPlugin_3", "scmc-pm-formplugin", new Object[0]),
                                operatorGroupMap.get(operatorGroupMap.get("importprop"))));
                        e.setFireAfterImportData(false);
                    }
                }
            }
            // When both group and operator are given and the group resolved, the operator must be
            // one of that group's entries.
            if (operatorGroupMap != null && operatorMap != null && operatorGroup != null) {
                // 若采购组采购员都不为空，需要校验是否存在
                boolean flag = true;
                DynamicObjectCollection entryentity = operatorGroup.getDynamicObjectCollection("entryentity");
                ConstCheckOperator:
                {
                    // The labelled block lets the inner loop jump straight out on the first match.
                    // A null typed operator value skips the search, leaving flag true, so the row
                    // is rejected.
                    if (operatorMap.get(operatorMap.get("importprop")) != null) {
                        for (DynamicObject operator : entryentity) {
                            // The entry is read by the same property name the import used, so only
                            // property names present on the selected entry fields (such as
                            // operatornumber or operatorname) can ever match.
                            if (operatorMap.get(operatorMap.get("importprop"))
                                    .equals(operator.getString((String) operatorMap.get("importprop")))) {
                                // 重新设置采购员的数据
                                Map<String, Object> newOperator = new HashMap<>();
                                newOperator.put("id", operator.getPkValue());
                                // Replaces the typed operator reference with {"id": pk}, so the
                                // later field mapping binds by primary key instead of re-resolving
                                // the typed value.
                                data.put("h_operator", newOperator);
                                flag = false;
                                break ConstCheckOperator;
                            }
                        }
                    }
                }
                if (flag) {
                    e.setCancel(true);
                    e.setCancelMessage(String
                            .format(ResManager.loadKDString("采购员“%1$s”不是采购组“%2$s”下可用的采购员。",
                                            "BatXPurOrderBillImportPlugin_4", "scmc-pm-formplugin", new Object[0]),
                                    operatorMap.get(operatorMap.get("importprop")),
                                    operatorGroupMap.get(operatorGroupMap.get("importprop"))));
                    e.setFireAfterImportData(false);
                }
            } else {
                // 校验采购员是否存在于采购组里
                if (operatorGroupMap == null && operatorMap != null) {
                    QFilter operatorgroupOrgFilter = getBaseDataOrgFilterFromCache(org, "operatorgroup", "bd_operatorgroup");
                    QFilter operatorgroupTypeFilter = new QFilter("operatorgrouptype", QCP.equals, "CGZ");
                    QFilter invalidFilter = new QFilter("entryentity.invalid", QCP.equals, Boolean.FALSE);
                    // Loaded with no match on the typed value, so all eligible groups of the org
                    // come back and are scanned in memory.
                    Map<Object, DynamicObject> operatorgroups = BusinessDataServiceHelper.loadFromCache("bd_operatorgroup",
                            "id,operatornumber,operatorname,invalid",
                            new QFilter[]{operatorgroupOrgFilter, operatorgroupTypeFilter, invalidFilter});

                    boolean flag = true;
                    ConstFindOperator:
                    for (DynamicObject operatorGrp : operatorgroups.values()) {
                        DynamicObjectCollection entryentity = operatorGrp.getDynamicObjectCollection("entryentity");
                        for (DynamicObject operator : entryentity) {
                            if (operatorMap.get(operatorMap.get("importprop"))
                                    .equals(operator.getString((String) operatorMap.get("importprop")))) {
                                // 重新设置采购员的数据
                                Map<String, Object> newOperator = new HashMap<>();
                                newOperator.put("id", operator.getPkValue());
                                data.put("h_operator", newOperator);
                                Map<String, Object> newOperatorGroup = new HashMap<>();
                                newOperatorGroup.put("id", operatorGrp.getPkValue());
                                data.put("h_operatorgroup", newOperatorGroup);
                                flag = false;
                                break ConstFindOperator;
                            }
                        }
                    }
                    // No eligible group of the org lists this operator, so the row is rejected.
                    if (flag) {
                        e.setCancel(true);
                        e.setCancelMessage(
                                String.format(ResManager.loadKDString("采购员【%1$s】不在该采购组织的使用范围。",
                                                "BatXPurOrderBillImportPlugin_5", "scmc-pm-formplugin", new Object[0]),
                                        operatorMap.get(operatorMap.get("importprop"))));
                        e.setFireAfterImportData(false);
                    }
                }
            }
        }
    }


    /**
     * Runs on the model after a row is accepted. It fills header defaults, stamps the bill as
     * saved, then maps each line to its source purchase order entry and derives the changed
     * quantities.
     */
    @Override
    public void afterImportData(ImportDataEventArgs e) {
        IDataModel model = this.getModel();

        Date changeDate = (Date) model.getValue("changedate");
        // A blank change date defaults to the moment of import.
        if (changeDate == null) {
            this.getModel().setValue("changedate", System.currentTimeMillis());
        }

        DynamicObject org = (DynamicObject) model.getValue("org");
        if (org == null) {
            return;
        }
        // Without an org none of the defaults or line mapping below can be resolved, so the method
        // stops here.
        Long orgId = (Long) org.getPkValue();
        long userId = UserServiceHelper.getCurrentUserId();
        // 采购员采购组
        DynamicObject operator = (DynamicObject) this.getModel().getValue("h_operator");
        // When no operator was imported, the org's default operator for the current user is used,
        // and the group is taken from that operator's own operatorgrpid field.
        if (operator == null) {
            Map<String, DynamicObject> operatorAndGroup = OperatorGroupHelper.getDefaultOperatorAndGroupByOrg(orgId,
                    userId);
            if (operatorAndGroup != null && !operatorAndGroup.isEmpty()) {
                DynamicObject defaultOperator = operatorAndGroup.get("operator");
                if (defaultOperator != null) {
                    model.setValue("h_operator", defaultOperator.getPkValue());
                    model.setValue("h_operatorgroup", defaultOperator.get("operatorgrpid"));
                }
            }
        }

        // 设置单据状态
        model.setValue("billstatus", StatusEnum.SAVE.getValue());

        // The status is set before the line checks, so a bill without lines is still marked as
        // saved.
        DynamicObjectCollection billEntries = (DynamicObjectCollection) model.getValue("entryentity");
        if (billEntries == null) {
            return;
        }

        // 收集源采购订单单号和分录行号
        Set<String> srcBillNos = new HashSet<>(8);
        Set<Integer> srcEntrySeqs = new HashSet<>(8);
        for (DynamicObject entry : billEntries) {
            String xsbillNo = entry.getString("xsbillno");
            if (StringUtils.isNotBlank(xsbillNo)) {
                srcBillNos.add(xsbillNo);
            }
            Integer xsbillEntrySeq = entry.getInt("xsbillentryseq");
            // A seq of 0 means no source line was given, so it is not collected.
            if (xsbillEntrySeq != 0L) {
                srcEntrySeqs.add(xsbillEntrySeq);
            }
        }
        // At least one bill number and one seq are needed; otherwise no source lookup is possible
        // and the line fields stay as imported.
        if (srcEntrySeqs.size() <= 0 || srcBillNos.size() <= 0) {
            return;
        }

        // 查询采购订单信息
        Map<String, Map<String, Object>> valueMap = new HashMap<>(8);
        // The two IN filters are independent, so the query returns every combination. Bills A and
        // B with seqs 1 and 2 fetch A1, A2, B1 and B2, and the line loop below picks only the
        // pairs it needs.
        QFilter billNoFilter = new QFilter("billno", QCP.in, srcBillNos);
        QFilter entrySeqFilter = new QFilter("billentry.seq", QCP.in, srcEntrySeqs);
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getPluginName(), "pm_purorderbill",
                String.join(",", selectedProps), new QFilter[]{billNoFilter, entrySeqFilter}, null)) {
            if (ds != null) {
                for (Row row : ds) {
                    String billno = row.getString("billno");
                    String billentryseq = row.getString("billentryseq");
                    // Keyed by plain string concatenation of bill number and seq. Bill "PO001"
                    // entry 2 is stored as "PO0012", and the line loop builds the same key.
                    Map<String, Object> map = valueMap.computeIfAbsent(billno + billentryseq, k -> new HashMap<>(8));
                    for (String key : selectedKeys) {
                        map.put(key, row.get(key));
                    }
                }
            }
        }

        Set<Long> materialIds = new HashSet<>(8);
        Set<Long> baseUnitIds = new HashSet<>(8);
        // 给单据行赋值
        for (int i = 0; i < billEntries.size(); i++) {
            String xsbillNo = (String) model.getValue("xsbillno", i);
            Integer xsbillEntrySeq = (Integer) model.getValue("xsbillentryseq", i);
            // A line whose bill number and seq found no source entry is left untouched, including
            // its change status.
            Map<String, Object> map = valueMap.get(xsbillNo + xsbillEntrySeq);
            if (map == null) {
                continue;
            }

            // Source header and entry ids, operator, group and supplier are always overwritten
            // from the source order, whatever was imported.
            model.setValue("xsbillid", map.get("id"), i);
            model.setValue("xsbillentryid", map.get("billentryid"), i);
            // 采购组/采购员/供应商
            model.setValue("operator", map.get("operator"), i);
            model.setValue("operatorgroup", map.get("operatorgroup"), i);
            model.setValue("supplier", map.get("supplier"), i);

            // 赋值变更后信息
            DynamicObject material = (DynamicObject) model.getValue("material", i);
            // An imported material is kept. Only a blank one is filled from the source and its id
            // recorded for the purchase info lookup below.
            if (material == null) {
                Long materialId = (Long) map.get("material");
                materialIds.add(materialId);
                model.setValue("material", materialId, i);
            }
            Long unitId = (Long) map.get("unit");
            Long baseUnitId = (Long) map.get("baseunit");
            // A zero or null base unit is not collected, so no precision record is loaded for it.
            if (baseUnitId != null && baseUnitId != 0L) {
                baseUnitIds.add(baseUnitId);
            }

            // 采购单位/基本单位/采购数量
            model.setValue("unit", unitId, i);
            model.setValue("baseunit", baseUnitId, i);
            model.setValue("qty", map.get("qty"), i);
            model.setValue("materialname", map.get("materialname"), i);
            model.setValue("auxpty", map.get("auxpty"), i);
            model.setValue("baseqty", map.get("baseqty"), i);
            BigDecimal afterQty = (BigDecimal) model.getValue("afterqty", i);
            // An empty or zero changed quantity falls back to the source quantity; e.g. source qty
            // 10 with afterqty 0 becomes afterqty 10.
            if (afterQty == null || afterQty.compareTo(BigDecimal.ZERO) == 0) {
                afterQty = (BigDecimal) map.get("qty");
                model.setValue("afterqty", afterQty, i);
            }

            // 交货日期
            model.setValue("deliverdate", map.get("deliverdate"), i);

            // 变更后交期
            Date afterDeliverDate = (Date) model.getValue("afterdeliverdate", i);
            // A blank changed delivery date defaults to the source entry's date, meaning no date
            // change.
            if (afterDeliverDate == null) {
                model.setValue("afterdeliverdate", map.get("deliverdate"), i);
            }
            // 变更状态
            model.setValue("changestatus", BatChangeStatusEnum.NORMAL.getValue(), i);
        }

        // 查找物料信息
        Map<Object, DynamicObject> materialMap = BusinessDataServiceHelper.loadFromCache("bd_materialpurchaseinfo",
                "masterid", new QFilter[]{new QFilter("id", QCP.in, materialIds)});
        // 查询基本单位精度
        Map<Object, DynamicObject> baseUnitIdsMap = BusinessDataServiceHelper.loadFromCache("bd_measureunits",
                "id,precision,precisionaccount", new QFilter[]{new QFilter("id", QCP.in, baseUnitIds)});

        // Second pass, run after all lines are filled, so that it sees materials and units set in
        // the first pass. It converts the changed quantity from the line's unit into the base
        // unit.
        for (int i = 0; i < billEntries.size(); i++) {
            DynamicObject material = (DynamicObject) model.getValue("material", i);
            DynamicObject baseUnit = (DynamicObject) model.getValue("baseunit", i);
            DynamicObject unit = (DynamicObject) model.getValue("unit", i);
            BigDecimal afterQty = (BigDecimal) model.getValue("afterqty", i);

            // Lines missing any input for the conversion are left without a changed base quantity.
            if (material == null || unit == null || baseUnit == null || afterQty == null) {
                continue;
            }

            // 物料基本信息
            DynamicObject master = material.getDynamicObject("masterid");
            // A material whose masterid is not loaded is looked up again in the purchase info map.
            // Only materials filled from the source are in that map, so an imported material
            // without masterid stays unresolved.
            if (master == null) {
                material = materialMap.get(material.getPkValue());
                if (material != null) {
                    master = material.getDynamicObject("masterid");
                }
            }

            if (master != null) {
                // Switches to the measure unit record loaded with its precision fields, which the
                // conversion receives. A unit not in that map, such as a zero id, skips the line.
                baseUnit = baseUnitIdsMap.get(baseUnit.getPkValue());
                if (baseUnit != null) {
                    BigDecimal afterBaseQty = BillQtyAndUnitHelper.getDesQtyConv((Long) master.getPkValue(),
                            (Long) unit.getPkValue(), afterQty, baseUnit);
                    model.setValue("afterbaseqty", afterBaseQty, i);
                }
            }
        }

    }

    /**
     * Turns one imported reference column into a base data object, or returns null when the row or
     * the column is absent. It first checks tempCache under "<propName>_<typed value>". On a miss
     * it loads one record, selecting "id" unless told otherwise and filtering on the typed value
     * unless the caller passes its own filters, which then fully replace that default. The loaded
     * record is returned without being put into tempCache.
     */
    private DynamicObject getBaseDataFromCache(Map<String, Object> sourceData, String propName, String propEntityName,
                                               String select, QFilter[] qFilters) {
        if (sourceData == null) {
            return null;
        }
        Map<?, ?> propMap = BillImportHelper.format4ImportAndApi(sourceData.get(propName));
        if (propMap != null) {
            String importProp = (String) propMap.get("importprop");
            DynamicObject value = (DynamicObject) tempCache.get(propName + "_" + propMap.get(importProp));
            if (value == null) {
                if (select == null) {
                    select = "id";
                }
                if (qFilters == null) {
                    qFilters = new QFilter[]{new QFilter(importProp, QCP.equals, propMap.get(importProp))};
                }
                value = BusinessDataServiceHelper.loadSingleFromCache(propEntityName, select, qFilters);
            }
            return value;
        }
        return null;
    }

    /**
     * Builds the base data filter for one org and property once, caches it under a key such as
     * "100_operatorgroupOrgFilter" for org id 100, and serves later rows for the same org from the
     * cache.
     */
    private QFilter getBaseDataOrgFilterFromCache(DynamicObject org, String propName, String propEntityName) {
        QFilter baseDataOrgFilter = (QFilter) tempCache.get(org.getPkValue() + "_" + propName + "OrgFilter");
        if (baseDataOrgFilter == null) {
            baseDataOrgFilter = BaseDataServiceHelper.getBaseDataFilter(propEntityName, (Long) org.getPkValue());
            tempCache.put(org.getPkValue() + "_" + propName + "OrgFilter", baseDataOrgFilter);
        }
        return baseDataOrgFilter;
    }

    /**
     * 查找采购订单需要查询的字段
     */
    private static final String[] selectedProps = new String[]{"id", "billno", "operatorgroup", "operator", "supplier",
            "billentry.id billentryid", "billentry.seq billentryseq", "billentry.material material",
            "billentry.materialname materialname", "billentry.auxpty auxpty", "billentry.baseunit baseunit",
            "billentry.baseqty baseqty", "billentry.unit unit", "billentry.qty qty",
            "billentry.deliverdate deliverdate"};

    /**
     * 从采购订单查询结果中取值的字段
     */
    private static final String[] selectedKeys =
            new String[]{"id", "billno", "operatorgroup", "operator", "supplier", "billentryid", "billentryseq",
                    "material", "materialname", "auxpty", "baseunit", "baseqty", "unit", "qty", "deliverdate"};
}
