/*
 * Customizes the VMI delivery detail report through the report template's hooks. For blocks whose
 * source entity is pm_transferbill, it narrows the data filter with conditions built from the
 * query parameters and maps the entry sequence and id columns. It also names the columns the
 * report keeps and appends VmiConDetailRptTransform after the blocks are unioned. Finally, it
 * marks the bill number column as a link and sets the summary type column to show zero. The filter
 * list is built once per modifyBlocks call and shared by every matching block.
 */
package kd.scmc.pm.vmi.report.vmicondetail;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.scmc.pm.utils.DateUtil;
import kd.scmc.pmp.report.helper.MultiOrgHelper;

/**
 * vmi交货明细表 报表扩展
 */
public class VmiConDetailsReportHandler implements IReportDataHandle {
    /**
     * Only blocks from pm_transferbill receive the parameter filters. Other blocks are left as
     * they were, except that a missing filter becomes 1=1.
     */
    @Override
    public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
        Map<String, Object> params = ctx.getParams();
        List<QFilter> generalFs = getGeneralFilter(params);//获取过滤数据的条件集合
        for (SrcBlockConf tempBlockConf : blockCollector){
            String srcEntity = tempBlockConf.getSrcEntity();  //获取源单实体标识
            QFilter oriDataFs = tempBlockConf.getDataFs();
            // A block without a filter gets an always-true 1=1 filter set on it before anything is
            // added, so the and calls below work on an object the block already holds.
            if(oriDataFs == null){
                oriDataFs = QFilter.of("1=1");
                tempBlockConf.setDataFs(oriDataFs);
            }
            //如果是外部交货单反写的交货明细
            if("pm_transferbill".equals(srcEntity)){
                // The same QFilter objects from generalFs are added to each matching block, and
                // the return value of and is not kept.
                for(QFilter ctxFixedFs : generalFs) {
                    oriDataFs.and(ctxFixedFs);//添加外部交货单过滤

                }
            }
        }
    }

    /**
     * 通用过滤条件
     */
    @SuppressWarnings("unchecked")
    private List<QFilter> getGeneralFilter(Map<String, Object> filterInfo) {
        // The two business date bounds are always added. Each optional filter is added only when
        // its parameter is non-null and, for collections, non-empty.
        List<QFilter> filters = new ArrayList<>(16);
        // 业务日期
        Date startDate = (Date) filterInfo.get("startdate");
        // Dates pass through getStartOrEndDate with false for the lower bound and true for the
        // upper bound, and are compared with >= and <=, so both bounds are inclusive.
        filters.add(new QFilter("biztime", ">=", DateUtil.getStartOrEndDate(startDate,false)));
        Date endDate = (Date) filterInfo.get("enddate");
        filters.add(new QFilter("biztime", "<=", DateUtil.getStartOrEndDate(endDate,true)));
        // 库存组织
        DynamicObjectCollection org = (DynamicObjectCollection) filterInfo.get("invorg");
        if (org != null && org.size() > 0) {
            Object[] orgPkIds = getBaseDataPkIds(org);
            filters.add(new QFilter("org", "in", orgPkIds));
        }
        // 采购组织
        DynamicObjectCollection purOrg = (DynamicObjectCollection) filterInfo.get("purorg");
        if (purOrg != null && purOrg.size() > 0) {
            Object[] purOrgPkIds = getBaseDataPkIds(purOrg);
            filters.add(new QFilter("purorg", "in", purOrgPkIds));
        }
        // 供应商
        DynamicObjectCollection supplers = (DynamicObjectCollection) filterInfo.get("supplier");
        if(supplers != null && supplers.size() > 0){
            // Supplier ids come from MultiOrgHelper.getMasterIds rather than getBaseDataPkIds and
            // are compared with billentry.supplier.masterid.
            Object[] supplerids = MultiOrgHelper.getMasterIds(supplers);
            filters.add(new QFilter("billentry.supplier.masterid", "in", supplerids));
        }
        //物料
        DynamicObjectCollection materials = (DynamicObjectCollection) filterInfo.get("material");
        if (materials != null && materials.size() > 0) {
            Object[] materialIds = getBaseDataPkIds(materials);
            filters.add(new QFilter("billentry.material.masterid", "in", materialIds));
        }
        //项目
        DynamicObject project = (DynamicObject) filterInfo.get("project");
        if (project != null) {
            // Project and warehouse are single selections, so each in condition gets one primary
            // key value.
            filters.add(new QFilter("billentry.project", "in", project.getPkValue()));
        }
        //仓库
        DynamicObject warehouse = (DynamicObject) filterInfo.get("warehouse");
        if (warehouse != null) {
            filters.add(new QFilter("billentry.warehouse", "in", warehouse.getPkValue()));
        }
        //源单
        DynamicObjectCollection srcentitys = (DynamicObjectCollection) filterInfo.get("srcentityno");
        if(srcentitys != null && srcentitys.size() > 0){
            Object[] srcentityIds = getBaseDataPkIds(srcentitys);
            filters.add(new QFilter("srcbillform", "in", srcentityIds));
        }
        //交货单号
        DynamicObjectCollection billNos = (DynamicObjectCollection) filterInfo.get("transferbillno");
        if(billNos != null && billNos.size() > 0){
            Object[] billIds = getBaseDataPkIds(billNos);
            // Selected delivery bills limit the rows by the bill's own id.
            filters.add(new QFilter("id", "in", billIds));
        }
        return filters;
    }

    /**
     * 获得基础资料单据FromList的主键
     */
    private static Object[] getBaseDataPkIds(DynamicObjectCollection col) {
        // A null or empty collection yields null rather than an empty array. The callers above
        // only call this after checking that the size is greater than zero.
        if (col == null || col.size() < 1) {
            return null;
        }
        // Keys keep the collection's order; for example, three selected records give a
        // three-element array of their primary keys.
        Object[] pkIds = new Object[col.size()];
        DynamicObject baseData;
        for (int i = 0; i < col.size(); i++) {
            baseData = (DynamicObject) col.get(i);
            pkIds[i] = baseData.getPkValue();
        }
        return pkIds;
    }


    @Override
    public void handleBigtableCols(Set<String> repoColFilter, ReportDataCtx ctx) {
        // These report column keys are added to the caller's set, where a key already present is
        // not added twice.
        repoColFilter.add("entry_invorg");
        repoColFilter.add("entry_purorg");
        repoColFilter.add("entry_supplier");
        repoColFilter.add("entry_date");
        repoColFilter.add("srcbillform");
        repoColFilter.add("entry_material");
        repoColFilter.add("auxpty");
        repoColFilter.add("entry_project");
        repoColFilter.add("lotnumber");
        repoColFilter.add("unit");
        repoColFilter.add("expqty");
        repoColFilter.add("entry_warehouse");
        repoColFilter.add("joinqty");
        repoColFilter.add("comment");

    }

    @Override
    public void handleBlockDataSelectCols(Set<String> repoColFilter, SrcBlockConf blockConf, ReportDataCtx ctx) {
        String srcEntity = blockConf.getSrcEntity();
        // For delivery bill blocks, billentryseq is read from billentry.seq and id from id.
        // putIfAbsent leaves any mapping the block already has.
        if ("pm_transferbill".equals(srcEntity)){
            Map<String,String> repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
            repoColFullSrcColMap.putIfAbsent("billentryseq","billentry.seq");
            repoColFullSrcColMap.putIfAbsent("id","id");

        }

    }

    @Override
    public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        // Registering the transform here runs the remaining-quantity step after the blocks are
        // unioned, so rows from every block pass through it.
        transCollector.add(new VmiConDetailRptTransform());
    }

    @Override
    public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
        // Columns are changed in place and the same list is returned. Entries that are not a
        // ReportColumn are skipped.
        ReportColumn reportCol = null;
        for (AbstractReportColumn col : cols) {
            if (col instanceof ReportColumn) {
                reportCol = (ReportColumn) col;
                String fieldKey = reportCol.getFieldKey();
                if ("billno".equals(fieldKey)) {// 设置单据编号可超链接
                    reportCol.setHyperlink(true);
                }
                if ("summarytype".equals(fieldKey)) {// 数值为0时显示 0
                    reportCol.setZeroShow(true);
                }
            }
        }
        return cols;
    }

}
