/*
 * Shapes the purchase order open-quantity report through the report framework's hooks.
 * modifyBlocks narrows the purchase order source block with filters built from the query
 * parameters, and handleBigtableCols names the columns to fetch. beforeGroupData and
 * beforeAddSumRow add the quantity columns and the unit, org, material and business-type keys used
 * for grouping and subtotals. transFormAfterAddSumRow appends the open-order transform and a sort,
 * and buildShowColumn hides the unit set that was not chosen. Several hooks read the countbyunit
 * parameter, which picks transaction units with the qty columns or base units with the baseqty
 * columns throughout.
 */
package kd.scmc.pm.report.openorder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.bplat.scmc.report.core.transform.plan.GroupPlan;
import kd.scmc.pm.report.helper.PurRptHelper;
import kd.scmc.pm.report.helper.transform.OrderByTransform;
import kd.scmc.pm.utils.DateUtil;

/**
 * 采购订单开放量统计表 (OpenOrderBillRptHandle)
 */
public class OpenOrderBillRptHandle implements IReportDataHandle {
    /**
     * Quantity columns that beforeGroupData makes sure are summed during grouping, covering both
     * unit sets whatever countbyunit says.
     */
    private static final String[] qtyFields = new String[]{"qty", "receiveqty", "invqty", "openqty", "baseqty", "receivebaseqty", "invbaseqty", "openbaseqty"};


    @Override
    public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {

        Map<String, Object> params = ctx.getParams();

        // Filters are built once and applied to every matching block; null means no organization
        // was chosen, and the block keeps its own filter.
        QFilter[] filters = getQFilter(params);

        for (SrcBlockConf srcBlockConf : blockCollector) {
            String srcEntity = srcBlockConf.getSrcEntity();
            // Only the purchase order source is narrowed; other blocks pass through untouched.
            if ("pm_purorderbill".equalsIgnoreCase(srcEntity)) {
                QFilter dataFs = srcBlockConf.getDataFs();
                // A block without its own filter starts from an always-true condition so the
                // parameter filters can be ANDed onto it.
                if (dataFs == null) {
                    dataFs = QFilter.of("1=1");
                }

                if (filters != null) {
                    for (QFilter filter : filters) {
                        dataFs.and(filter);
                    }
                }
                srcBlockConf.setDataFs(dataFs);
            }

        }


    }

    @Override
    public void handleBigtableCols(Set<String> repoColFilter, ReportDataCtx ctx) {
        // Both unit sets are requested because the unit choice is applied only later, in grouping
        // and column building.
        repoColFilter.add("orgfield");
        repoColFilter.add("biztype");
        repoColFilter.add("material");
        repoColFilter.add("baseunit");
        repoColFilter.add("unit");
        repoColFilter.add("org");
        repoColFilter.add("rowtype");
        repoColFilter.add("openbaseqty");
        repoColFilter.add("baseqty");
        repoColFilter.add("receivebaseqty");
        repoColFilter.add("invbaseqty");
        repoColFilter.add("qty");
        repoColFilter.add("receiveqty");
        repoColFilter.add("invqty");
        repoColFilter.add("openqty");
        repoColFilter.add("supplier");
        repoColFilter.add("headrecorg");
        repoColFilter.add("headreqorg");

    }

    @Override
    public void beforeGroupData(ReportDataCtx ctx) {
        GroupPlan groupPlan = ctx.getGroupPlan();
        Collection<String> qtyCols = groupPlan.getQtyCols();
        Collection<String> keyCols = groupPlan.getKeyCols();
        // A column is appended only when absent, so the summed columns hold no duplicates.
        for (String qtyField : qtyFields) {
            if (!qtyCols.contains(qtyField)) {
                qtyCols.add(qtyField);
            }
        }

        // The value is unboxed directly, so the countbyunit parameter must be present as a
        // Boolean.
        boolean isCountByUnit = (Boolean) ctx.getParam("countbyunit");


        // 添加 unit baseunit material

        if (isCountByUnit) {
            // The grouping key follows the chosen unit and the other unit is removed. With
            // countbyunit false, rows with different order units but one base unit therefore fall
            // into one group.
            if (!keyCols.contains("unit")) {
                keyCols.add("unit");
            }
            keyCols.remove("baseunit");
        } else {
            if (!keyCols.contains("baseunit")) {
                keyCols.add("baseunit");
            }
            keyCols.remove("unit");
        }
        // Org, material and business type are always group keys, whatever the user picked.
        if (!keyCols.contains("org")) {
            keyCols.add("org");
        }

        if (!keyCols.contains("material")) {
            keyCols.add("material");
        }

        if (!keyCols.contains("biztype")) {
            keyCols.add("biztype");
        }
        groupPlan.setQtyCols(qtyCols);
        groupPlan.setKeyCols(keyCols);
        ctx.setGroupPlans(groupPlan);

    }

    @Override
    public void beforeAddSumRow(ReportDataCtx ctx) {
        Set<String> sumKeyCols = ctx.getSumKeyCols();
        Set<String> sumKeyCols4Count = ctx.getSumKeyCols4Count();
        boolean isCountByUnit = (Boolean) ctx.getParam("countbyunit");
        // The unit key is added only when subtotals are taken per material; the other unit is
        // removed from the count keys but not from sumKeyCols.
        if (isCountByUnit && sumKeyCols.contains("material")) {
            sumKeyCols4Count.add("unit");
            sumKeyCols.add("unit");
            sumKeyCols4Count.remove("baseunit");
        } else if (sumKeyCols.contains("material")) {
            sumKeyCols4Count.add("baseunit");
            sumKeyCols.add("baseunit");
            sumKeyCols4Count.remove("unit");
        }

        ctx.setSumKeyCols4Count(sumKeyCols4Count);
        ctx.setSumKeyCols(sumKeyCols);

    }

    @Override
    public void transFormAfterAddSumRow(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        // The open-order transform is added before the sort, so the ordering applies to its
        // output.
        transCollector.add(new OpenOrderBillTransform(ctx));


        // 排序
        List<String> orderByFieldList = getOrderByFieldList(ctx);
        Set<String> sumKeyCols = ctx.getSumKeyCols();
        transCollector.add(new OrderByTransform(orderByFieldList, sumKeyCols));

    }

    @Override
    public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
        boolean isCountByUnit = (Boolean) ctx.getParam("countbyunit");
        List<String> isHideFields = getFields(isCountByUnit);
        List<AbstractReportColumn> showCols = new ArrayList<>(cols.size());
        ReportColumn reportCol = null;
        for (AbstractReportColumn abstractReportColumn : cols) {
            // Columns that are not a plain ReportColumn are left out of the returned list.
            if (!(abstractReportColumn instanceof ReportColumn)) {
                continue;
            }
            reportCol = (ReportColumn) abstractReportColumn;

            String fieldKey = reportCol.getFieldKey();
            if ("material_ref_modelnum".equals(fieldKey))
                reportCol.setCaption(new LocaleString(ResManager.loadKDString("规格型号", "OpenOrderBillRptHandle_0", "scmc-pm-report", new Object[0])));
            if ("material_ref_name".equals(fieldKey))
                reportCol.setCaption(new LocaleString(ResManager.loadKDString("物料名称", "MaterialABCRptHandle_0", "scmc-pm-report", new Object[0])));
            // Hidden columns stay in the list; only their display is turned off.
            if (isHideFields.contains(fieldKey)) {
                reportCol.setHide(true);
            }

            // The line-type column is kept only when showtotalqty is true and is otherwise removed
            // from the list entirely.
            if ("linetype".equals(reportCol.getFieldKey())) {
                if (isSumAgain(ctx)) {
                    showCols.add(reportCol);
                }
                continue;
            }
            showCols.add(reportCol);
        }
        return showCols;
    }


    /**
     * 获取过滤条件
     */
    private QFilter[] getQFilter(Map<String, Object> params) {
        // Returning null here makes modifyBlocks skip filtering, so without an organization no
        // parameter filter applies at all, dates and suppliers included.
        if (params == null) return null;

        DynamicObjectCollection org = (DynamicObjectCollection) params.get("headorg");

        if (org == null || org.size() == 0)
            return null;

        List<Long> baseDataPkIds = PurRptHelper.getBaseDataPkIds(org);
        // The organization condition heads the filter; every later condition is ANDed onto it.
        QFilter qFilter = new QFilter("org", "in", baseDataPkIds);

        // 业务日期过滤
        Date startDate = (Date) params.get("startdate");
        if (startDate != null) {
            // Dates widen to whole days, so a start and end on the same day cover that full day.
            qFilter.and("biztime", ">=", DateUtil.getStartOfDay(startDate));
        }
        Date endDate = (Date) params.get("enddate");
        if (endDate != null) {
            qFilter.and("biztime", "<=", DateUtil.getEndOfDay(endDate));
        }

        // 供应商
        DynamicObjectCollection suppliers = (DynamicObjectCollection) params.get("headsupplier");
        if (suppliers != null && suppliers.size() > 0) {
            // Suppliers and materials are matched by masterid rather than by the selected row's
            // own id.
            qFilter.and("supplier.masterid", "in", PurRptHelper.getMasterIds(suppliers));
        }

        // 物料
        DynamicObjectCollection materials = (DynamicObjectCollection) params.get("headmaterial");
        if (materials != null && materials.size() > 0) {
            qFilter.and("billentry.material.masterid", "in", PurRptHelper.getMaterialMasterIds(materials));
        }

        // 收货组织
        DynamicObject recOrg = (DynamicObject) params.get("headrecorg");
        if (recOrg != null) {
            qFilter.and("billentry.entryrecorg", "=", recOrg.getPkValue());
        }
        // 请购组织
        DynamicObject reqOrg = (DynamicObject) params.get("headreqorg");
        if (reqOrg != null) {
            qFilter.and("billentry.entryreqorg", "=", reqOrg.getPkValue());
        }

        // 业务类型
        DynamicObjectCollection bizTypes = (DynamicObjectCollection) params.get("headbiztype");
        if (bizTypes != null && bizTypes.size() > 0) {
            qFilter.and("biztype", "in", PurRptHelper.dynamicObjectCollectionToIdArray(bizTypes));
        }

        // 项目
        DynamicObjectCollection projects = (DynamicObjectCollection) params.get("project");
        if (projects != null && projects.size() > 0) {
            qFilter.and("billentry.project", "in", PurRptHelper.dynamicObjectCollectionToIdArray(projects));
        }


        // 变更状态
        String changeStatus = (String) params.get("changestatus");
        // An empty change-status string is skipped, so it never turns into an empty in-list.
        if (changeStatus != null && !"".equals(changeStatus)) {
            qFilter.and("changestatus", "in", PurRptHelper.multipleChoiceStrToArrayExcludeEmpty(changeStatus, ","));
        }
        return qFilter.toArray();
    }

    /**
     * 过滤列
     */
    private List<String> getFields(boolean isCountByUnit) {
        // Returns the columns of the unit set not chosen: transaction-unit reporting hides the
        // five base-unit columns, and base-unit reporting hides the five transaction-unit ones.
        List<String> fields = new ArrayList<>(5);
        if (isCountByUnit) {
            fields.add("baseunit");
            fields.add("baseqty");
            fields.add("receivebaseqty");
            fields.add("invbaseqty");
            fields.add("openbaseqty");
        } else {
            fields.add("unit");
            fields.add("qty");
            fields.add("receiveqty");
            fields.add("invqty");
            fields.add("openqty");
        }
        return fields;
    }

    /**
     * 排序字段
     */
    private List<String> getOrderByFieldList(ReportDataCtx ctx) {
        boolean isCountByUnit = (Boolean) ctx.getParam("countbyunit");
        String unit = isCountByUnit ? "unit" : "baseunit";
        List<String> orderByList = new ArrayList<>();
        Set<String> sumKeyCols = ctx.getSumKeyCols();
        // Without sum keys, the list sorts by material first.
        if (sumKeyCols.size() == 0) {
            orderByList.add(getOrderByField("material", "asc"));
        }
        // 按照传入的sumKeyCols排序
        for (String field : sumKeyCols) {
            // Each sum key sorts ascending in the set's iteration order, followed by the chosen
            // unit descending. With sum keys org and material and countbyunit true, the list
            // becomes org asc, material asc, unit desc.
            if (!orderByList.contains(field))
                orderByList.add(getOrderByField(field, "asc"));
        }
        orderByList.add(getOrderByField(unit, "desc"));
        return orderByList;
    }

    private String getOrderByField(String orderByField, String ascOrDesc) {
        // A null field or direction returns the field unchanged, so getOrderByField("unit", null)
        // yields unit.
        if (orderByField != null && ascOrDesc != null) {
            orderByField = orderByField + " " + ascOrDesc;
        }
        return orderByField;
    }

    /**
     * 是否再次汇总
     */
    private boolean isSumAgain(ReportDataCtx ctx) {
        // A missing parameter map is treated as empty, and only a Boolean true enables the
        // line-type column, so null or false gives false.
        Map<String, Object> param = ctx.getParams() != null ? ctx.getParams() : new HashMap<>();
        return Boolean.TRUE.equals(param.get("showtotalqty"));
    }


}
