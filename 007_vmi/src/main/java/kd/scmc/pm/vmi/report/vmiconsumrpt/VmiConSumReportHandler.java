/*
 * Builds the report's data-source filters and registers its result transform. modifyBlocks reads
 * the query parameters held by the context and turns them into a list of QFilters through
 * getGeneralFilter. It then ANDs that list onto the filter of each source block whose entity is
 * pm_transferbill, while other blocks keep only their own filter. transformResult adds a
 * GroupTransform so the rows come back sorted by the report's dimensions.
 */
package kd.scmc.pm.vmi.report.vmiconsumrpt;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.scmc.pm.utils.DateUtil;
import kd.scmc.pmp.report.helper.MultiOrgHelper;

public class VmiConSumReportHandler implements IReportDataHandle {

    /**
     * @Description 数据源参数构造
     **/
    @Override
    public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {

        Map<String, Object> params = ctx.getParams();
        //数据源共有过滤条件
        List<QFilter> generalFs = getGeneralFilter(params);

        for (SrcBlockConf srcBlockConf : blockCollector) {

            String srcEntity = srcBlockConf.getSrcEntity();

            QFilter dataFs = srcBlockConf.getDataFs();
            // A block with no filter first gets an always-true "1=1" filter set back on it, so the
            // shared conditions below have a filter object attached to the block to join onto.
            if (dataFs == null) { //若过滤条件为空
                dataFs = QFilter.of("1=1");
                srcBlockConf.setDataFs(dataFs);
            }

            if ("pm_transferbill".equals(srcEntity)) {
                for (QFilter ctxFixedFs : generalFs) {
                    dataFs.and(ctxFixedFs);
                }
            }

        }
    }

    /**
     * @Description 数据变换
     **/
    @Override
    public void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {

        transCollector.add(new GroupTransform()); //按维度排序

    }


    /**
     * @Description 生成数据源过滤参数
     **/
    private List<QFilter> getGeneralFilter(Map<String, Object> filterInfo){

        // Both biztime bounds are always added, with the start date passed to
        // DateUtil.getStartOrEndDate with false and the end date with true; every other condition
        // is added only when its parameter holds a value.
        List<QFilter> filters = new ArrayList<>(16);
        //日期
        Date startDate = (Date)filterInfo.get("startdate");
        filters.add(new QFilter("biztime", ">=",
                DateUtil.getStartOrEndDate(startDate, false)));
        Date endDate = (Date)filterInfo.get("enddate");
        filters.add(new QFilter("biztime", "<=",
                DateUtil.getStartOrEndDate(endDate, true)));
        //库存组织
        DynamicObjectCollection org =
        (DynamicObjectCollection)filterInfo.get("invorg");
        if(org != null && org.size() > 0) {
            Object[] orgPkIds = getBaseDataPkIds(org);
            filters.add(new QFilter("org", "in",orgPkIds));
        }
        //采购组织
        DynamicObjectCollection purOrg =
                (DynamicObjectCollection)filterInfo.get("purorg");
        if(purOrg != null && purOrg.size() > 0) {
            Object[] purOrgPkIds = getBaseDataPkIds(purOrg);
            filters.add(new QFilter("purorg", "in",purOrgPkIds));
        }
        //供应商
        DynamicObjectCollection supplers =
                (DynamicObjectCollection)filterInfo.get("supplier");
        if(supplers != null && supplers.size() > 0) {
            // Suppliers are matched on master ids from MultiOrgHelper.getMasterIds, while
            // organizations and materials use the selected rows' primary keys, and the material
            // keys are compared against billentry.material.masterid.
            Object[] supplerids = MultiOrgHelper.getMasterIds(supplers);
            filters.add(new QFilter("billentry.supplier.masterid", "in",supplerids));
        }
        //物料
        DynamicObjectCollection materials =
                (DynamicObjectCollection)filterInfo.get("material");
        if(materials != null && materials.size() > 0) {
            Object[] materialIds = getBaseDataPkIds(materials);
            filters.add(new QFilter("billentry.material.masterid", "in",materialIds));
        }

        //项目
        DynamicObject project = (DynamicObject)filterInfo.get("project");
        // Project and warehouse are single selections, so each "in" condition here holds one
        // primary key.
        if(project != null) {
            filters.add(new QFilter("billentry.project", "in",project.getPkValue()));
        }

        //仓库
        DynamicObject warehouse = (DynamicObject)filterInfo.get("warehouse");
        if(warehouse != null) {
            filters.add(new QFilter("billentry.warehouse", "in",warehouse.getPkValue()));
        }
        return filters;
    }

    /**
     * @Description 获取基础资料主键
     **/

    private static Object[] getBaseDataPkIds(DynamicObjectCollection col) {

        // Returns null for a null or empty collection, but the callers above only reach this after
        // checking that size is above zero. Otherwise each row's primary key is copied in order;
        // for example, two selected organizations give a two-element array.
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

}
