/*
 * Configures the data pipeline of the material ABC report. It narrows purchase order source blocks
 * with date, audit status, non-zero amount and purchase organization filters. It keeps the columns
 * the classification needs, adds the ABC classification after grouping and a sort after sum rows
 * are added, and adjusts the caption and number display of the shown columns. The parameters it
 * reads are put into the custom params by the form plugin before the query.
 */
package kd.scmc.pm.report.materialabc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import kd.scmc.pm.enums.StatusEnum;
import kd.scmc.pm.report.helper.PurRptHelper;
import kd.scmc.pm.report.helper.transform.OrderByTransform;
import kd.scmc.pm.utils.DateUtil;

/**
 * 物料ABC分析表处理插件
 *
 */
public class MaterialABCRptHandle implements IReportDataHandle {
    @Override
    public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
    	Map<String, Object> params = ctx.getParams();
    	List<QFilter> filters = getFilters(params);
        for (SrcBlockConf srcBlockConf : blockCollector) {
            String srcEntity = srcBlockConf.getSrcEntity();
            // Only blocks whose source entity is pm_purorderbill receive the filters; other blocks
            // keep their own data filter.
            if ("pm_purorderbill".equalsIgnoreCase(srcEntity)) {
                QFilter dataFs = srcBlockConf.getDataFs();
                // When a block has no filter yet, a 1=1 filter serves as the base that each filter
                // is added to.
                if (dataFs == null) {
                    dataFs = QFilter.of("1=1");
                }
                for (QFilter filter : filters) {
                    dataFs.and(filter);
                }
                srcBlockConf.setDataFs(dataFs);
            }
        }
    }

    @Override
    public void handleBigtableCols(Set<String> repoColFilter, ReportDataCtx ctx) {
        // These five columns are added to the big-table column set. amount drives the
        // classification, while purproportion and group receive its results.
        repoColFilter.add("amount");
        repoColFilter.add("material");
        repoColFilter.add("currency");
        repoColFilter.add("purproportion");
        repoColFilter.add("group");
    }

    @Override
    public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
    }

    @Override
    public void beforeGroupData(ReportDataCtx ctx) {
        // The plan's key and quantity columns are read and set back unchanged, then the plan is
        // stored on the context.
        GroupPlan groupPlan = ctx.getGroupPlan();
        Collection<String> QtyCols = groupPlan.getQtyCols();
        Collection<String> keyCols = groupPlan.getKeyCols();
        groupPlan.setKeyCols(keyCols);
        groupPlan.setQtyCols(QtyCols);
        ctx.setGroupPlans(groupPlan);
    }



    @Override
    public void transFormAfterGroup(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
    	// The casts expect BigDecimal values under these keys, which the form plugin copies from
    	// the filter's proportion fields.
    	BigDecimal  PROPORTIONA = (BigDecimal) ctx.getParam("proportiona");
    	BigDecimal  PROPORTIONB = (BigDecimal) ctx.getParam("proportionb");
        transCollector.add(new MaterialABCTransform(PROPORTIONA,PROPORTIONB));
    }

    @Override
    public void transFormAfterAddSumRow(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
    	// Sorting by group ascending puts A rows before B and C. Within a group, rows go from the
    	// largest amount and share to the smallest.
    	List<String> orderByFieldList = new ArrayList<>();
    	orderByFieldList.add("group asc");
    	orderByFieldList.add("amount desc");
    	orderByFieldList.add("purproportion desc");
        Set<String> sumKeyCols = ctx.getSumKeyCols();
        transCollector.add(new OrderByTransform(orderByFieldList, sumKeyCols));
    }

    @Override
    public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
        // Only ReportColumn entries are copied into the result; any other column kind is left out.
        List<AbstractReportColumn> showCols = new ArrayList<>(cols.size());
    	ReportColumn reportCol = null;
		for (AbstractReportColumn abstractReportColumn : cols) {
            if (abstractReportColumn instanceof  ReportColumn) {
               reportCol = (ReportColumn)abstractReportColumn;
               String fieldKey = reportCol.getFieldKey();
				if ("material_ref_name".equals(fieldKey)) {
					reportCol.setCaption(new LocaleString(ResManager.loadKDString("物料名称", "MaterialABCRptHandle_0", "scmc-pm-report", new Object[0])));
				} else if ("purproportion".equals(fieldKey)) {
					reportCol.setNoDisplayScaleZero(Boolean.FALSE);
					reportCol.setZeroShow(Boolean.TRUE);
					reportCol.setScale(2);
				}
				showCols.add(reportCol);
			}
		}
        return showCols;
    }

    /**
     * 拼接filter
     * @param params 查询参数
     */
    private static List<QFilter> getFilters(Map<String, Object> params) {

    	List<QFilter> filters = new ArrayList<>(16);
    	// 日期区间
        Date startDate = (Date) params.get("startdate");
        // The boolean passed to DateUtil picks the start-of-range variant (false) for startdate
        // and the end-of-range variant (true) for enddate.
        filters.add(new QFilter("biztime", ">=", DateUtil.getStartOrEndDate(startDate, false)));
        Date endDate = (Date) params.get("enddate");
        filters.add(new QFilter("biztime", "<=", DateUtil.getStartOrEndDate(endDate, true)));
        
        // 采购订单状态为 已审核
        filters.add(new QFilter("billstatus", "=", StatusEnum.AUDIT.getValue()));
        // 采购订单不记录 金额为0
        filters.add(new QFilter("billentry.curamountandtax", "<>", new BigDecimal(0)));

        // 根据采购组织
        DynamicObjectCollection purOrg = (DynamicObjectCollection) params.get("purorg");
        // The organization filter is added only when at least one purchase organization is
        // selected; otherwise no organization restriction is applied here.
        if (purOrg != null && purOrg.size() > 0) {
			List<Long> baseDataPkIds = PurRptHelper.getBaseDataPkIds(purOrg);
			filters.add(new QFilter("org", "in", baseDataPkIds));
        }

    	return filters;
    }
}
