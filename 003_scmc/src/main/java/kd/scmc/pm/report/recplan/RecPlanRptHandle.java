/*
 * Configures the receiving plan execution report through the report template's hooks. modifyBlocks
 * adds a filter built from the query parameters to every source block, and handleBigtableCols asks
 * for the status, date and quantity columns that row classification reads. The transform lists
 * receive a RecPlanTransform after union, a RecPlanGroupTransform that fills the finish rate after
 * grouping, and an ordering transform after sum rows are added. buildShowColumn renames captions,
 * hides the raw material column and gathers the on-time and late columns under one "actual
 * finished" column group.
 */
package kd.scmc.pm.report.recplan;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.scmc.pm.report.helper.PurReceivingRptHelper;
import kd.scmc.pm.report.helper.PurRptHelper;
import kd.scmc.pm.report.helper.transform.OrderByTransform;

/**
 * 收货计划执行表
 *
 */
public class RecPlanRptHandle implements IReportDataHandle {
    @Override
    public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
        // 为每个数据块追加查询条件
        for (SrcBlockConf blockConf : blockCollector) {

            // Each block gets its own filter from a fresh getFilter call: it becomes the block's
            // filter when the block has none, and otherwise is and-ed onto the existing one.
            QFilter dataFs = blockConf.getDataFs();
            if (dataFs == null) {
                blockConf.setDataFs(getFilter(ctx.getParams()));
                continue;
            }
            dataFs.and(getFilter(ctx.getParams()));
        }
    }

    private QFilter getFilter(Map<String, Object> param) {

        // The "1=1" base lets each optional condition be appended with and, whether or not earlier
        // ones were added.
        QFilter filter = QFilter.of("1=1");
        // 采购组织
        DynamicObjectCollection org = (DynamicObjectCollection) param.get("purorg");
        // Only a null check guards org, so an empty selection still adds an in-condition with an
        // empty list; the other collections are skipped when empty.
        if (org != null) {
            filter.and("org", "in", org.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList()));
        }
        // 物料
        DynamicObjectCollection materials = (DynamicObjectCollection) param.get("material");
        if (materials != null && !materials.isEmpty())
            filter.and("billentry.material.masterid","in",PurRptHelper.getMaterialMasterIds(materials));

        // 计划收货开始日期
        Date startDate = (Date) param.get("startdate");
        // Both plan-delivery-date bounds are always added, taken from the delivery sub-entry of
        // the bill entry.
        filter.and("billentry.purbillentry_deliver.plandeliverdate", ">=",
            PurReceivingRptHelper.getStartOrEndDate(startDate, false));
        //计划收货结束日期
        Date endDate = (Date) param.get("enddate");
        filter.and("billentry.purbillentry_deliver.plandeliverdate", "<=", PurReceivingRptHelper.getStartOrEndDate(endDate,true));
        // 供应商
        DynamicObjectCollection suppliers = (DynamicObjectCollection)param.get("supplier");
        if (suppliers != null && !suppliers.isEmpty()){
            // Supplier and material match on masterid, while department, operator group and
            // operator match on the ids returned by getBaseDataPkIds.
            filter.and("supplier.masterid","in",PurRptHelper.getMasterIds(suppliers));
        }
        // 部门
        DynamicObjectCollection bizdepts = (DynamicObjectCollection)param.get("dept");
        if (bizdepts != null && !bizdepts.isEmpty()){
            filter.and("dept","in",PurReceivingRptHelper.getBaseDataPkIds(bizdepts));
        }
        // 采购员分组
        DynamicObjectCollection operatorGroups = (DynamicObjectCollection)param.get("operategroup");
        if (operatorGroups != null && !operatorGroups.isEmpty()){
            filter.and("operatorgroup","in",PurReceivingRptHelper.getBaseDataPkIds(operatorGroups));
        }
        // 采购员
        DynamicObjectCollection operators = (DynamicObjectCollection)param.get("operator");
        if (operators != null && !operators.isEmpty()){
            filter.and("operator","in",PurReceivingRptHelper.getBaseDataPkIds(operators));
        }
        return filter;
    }

    @Override
    public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        // 计算收货计划结果
        transCollector.add(new RecPlanTransform());
    }

    /**
     * 追加计算收货结果所需的状态、日期和数量字段
     */
    @Override public void handleBigtableCols(Set<String> repoColFilter, ReportDataCtx ctx) {

        // These names are the columns RecPlanMapFunc looks up. Any that it cannot find in the row
        // meta make its classification return null or count the value as missing.
        repoColFilter.add("billclosestatusfield");
        repoColFilter.add("rowclosestatusfield");
        repoColFilter.add("rowtermstatusfield");
        repoColFilter.add("planrecdatefield");
        repoColFilter.add("recdatefield");
        repoColFilter.add("planrecqtyfield");
        repoColFilter.add("recqtyfield");
    }

    /**
     * 排序(供应商、物料、采购员)
     */
    @Override
    public void transFormAfterAddSumRow(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        // Rows are ordered by supplier, then material, then operator, and the sum key columns are
        // passed along with the order fields.
        List<String> orderByFieldList = new ArrayList<>();
        orderByFieldList.add("supplierfield");
        // 物料编码
        orderByFieldList.add("materialfield");
        orderByFieldList.add("operatorfield");
        transCollector.add(new OrderByTransform(orderByFieldList, ctx.getSumKeyCols()));
    }
    /**
     * 分组转化
     */
    @Override
    public void transFormAfterGroup(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        // 计算收货执行统计
        transCollector.add(new RecPlanGroupTransform());
    }

    @Override
    public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
        // On-time and late columns are moved into columnGroup and leave a null placeholder behind.
        // The group is then put at the first placeholder, and the other placeholders are filtered
        // out at the end. For example, [A, ontime, outtime, rate] becomes [A, null, null, rate],
        // then [A, group, null, rate], and finally [A, group, rate].
        List<AbstractReportColumn> columnList = new ArrayList<>(cols.size());
        ReportColumnGroup columnGroup = new ReportColumnGroup();
        columnGroup.setFieldKey("finishedgroup");
        columnGroup.setCaption(new LocaleString(ResManager.loadKDString("实际完成", "RecPlanRptHandle_2", "scmc-pm-report")));
        for (AbstractReportColumn abstractReportColumn : cols) {
            if (abstractReportColumn instanceof ReportColumn) {
                ReportColumn reportCol = (ReportColumn)abstractReportColumn;
                String fieldKey = reportCol.getFieldKey();
                if ("supplierfield_ref_name".equals(fieldKey)) {
                    reportCol.setCaption(new LocaleString(ResManager.loadKDString("订货供应商名称", "RecPlanRptHandle_0", "scmc-pm-report")));
                } else if ("materialfield".equals(fieldKey)) {
                    reportCol.setHide(true);
                } else if ("materialfield_ref_masterid.number".equals(fieldKey)) {
                    reportCol.setCaption(new LocaleString(ResManager.loadKDString("物料编码", "RecPlanRptHandle_3", "scmc-pm-report")));
                } else if ("materialfield_ref_masterid.name".equals(fieldKey)) {
                    reportCol.setCaption(new LocaleString(ResManager.loadKDString("物料名称", "RecPlanRptHandle_1", "scmc-pm-report")));
                } else if ("ontimefield".equals(fieldKey) || "outtimefield".equals(fieldKey)) {
                    columnGroup.getChildren().add(reportCol);
                    reportCol = null;
                } else if ("finishratefield".equals(fieldKey)) {
                    // The rate is shown with two decimals, matching the scale RecPlanGroupMapFunc
                    // rounds to.
                    reportCol.setNoDisplayScaleZero(false);
                    reportCol.setScale(2);
                }
                columnList.add(reportCol);
            } else {
                columnList.add(abstractReportColumn);
            }
        }
        if (!columnGroup.getChildren().isEmpty()) {
            // The first null marks where the first on-time or late column stood, so the group
            // takes that column's position.
            int insertIndex = getInsertIndex(columnList);
            if (insertIndex == -1) {
                columnList.add(columnGroup);
            } else {
                columnList.set(insertIndex, columnGroup);
            }
        }
        return columnList.stream().filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * 获取实际完成分组插入的index
     */
    private int getInsertIndex(List<AbstractReportColumn> columnList) {
        // Returns the index of the first null placeholder, or -1 when the list has none.
        for (int i = 0; i < columnList.size(); i++) {
            if (columnList.get(i) == null) {
                return i;
            }
        }
        return -1;
    }
}
