/*
 * Report data plugin for the VMI settlement detail report, called by the report framework at
 * several stages. It adds the columns the inbound join needs to the big table and maps them onto
 * pm_vmisettlerecord and im_purinbill source fields. It applies the user's query conditions to
 * settlement records and keeps im_purinbill rows out of the union. After the union it registers
 * JoinImTransForm to fill in inbound data. Display columns are limited to the shown key and
 * quantity columns.
 */
package kd.scmc.pm.vmi.report.vmisettledetail;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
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
 *Package kd.scmc.pm.vmi.report.vmisettledetail
 *<p>单据转换适配插件-提供源头单据转换的适配调整</p>
 *
 * */
public class VmiSettleDetailReportHandler  implements IReportDataHandle {
    /**
     * @param repoColFilter 此参数用于向大表添加字段，所选字段源单据必须有对应字段
     * @param ctx 报表配置上下文
     */
    @Override
    public void handleBigtableCols(Set<String> repoColFilter, ReportDataCtx ctx){
        // These names have to match the mappings added in handleBlockDataSelectCols and the
        // columns read by JoinImTransForm and JoinImFunction; purinbillentryid and entryid_im are
        // the join keys.
        repoColFilter.add("purinbillid");
        repoColFilter.add("purinbillentryid");
        repoColFilter.add("entry_purorg");
        repoColFilter.add("entry_supplier");
        repoColFilter.add("entry_material");
        repoColFilter.add("unit");
        repoColFilter.add("settleqty");
        repoColFilter.add("transferbillno");
        repoColFilter.add("transfer_entryseq");
        repoColFilter.add("id_im");
        repoColFilter.add("entryid_im");
    }

    /**
     * 函数进行重写
     * @param cols 实时默认生成的报表字段
     * @param ctx 报表配置上下文
     * @return
     */
    @Override
    public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx){
        List<AbstractReportColumn> showCols = new LinkedList<>();
        // A column is kept only when its field key is among the context's shown key or quantity
        // columns; kept columns stay in their incoming order. Every column has to be a
        // ReportColumn because of the cast.
        for (AbstractReportColumn col : cols) {
            ReportColumn column = (ReportColumn) col;
            String fieldKey = column.getFieldKey();
            Set<String> showAllCols = new HashSet<>(32);
            showAllCols.addAll(ctx.getShowKeyCols());
            showAllCols.addAll(ctx.getShowQtyCols());
            if (showAllCols.contains(fieldKey)) {
                showCols.add(col);
            }
        }
        return showCols;

    }

    /**
     * 函数进行重写
     * @param repoColFilter
     * @param blockConf
     * @param ctx 报表配置上下文
     */
    @Override
    public void handleBlockDataSelectCols (Set<String> repoColFilter,SrcBlockConf blockConf,ReportDataCtx ctx){
        String srcEntity = blockConf.getSrcEntity();

        if ("im_purinbill".equals(srcEntity)) {
            //im_purinbill        单据id
            Map<String, String> repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
            // putIfAbsent keeps any mapping that is already configured. The full map points to
            // inbound source paths, while the short map uses the report name on both sides.
            // entryid_im becomes the right-hand join key in JoinImFunction.
            repoColFullSrcColMap.putIfAbsent("id_im", "id");
            repoColFullSrcColMap.putIfAbsent("entryid_im", "billentry.id");
            Map<String, String> repoColSrcColMap = blockConf.getRepoColSrcColMap();
            repoColSrcColMap.putIfAbsent("id_im", "id_im");
            repoColSrcColMap.putIfAbsent("entryid_im", "entryid_im");
        } else if ("pm_vmisettlerecord".equals(srcEntity)) {
            Map<String, String> repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
            // Source paths on the settlement record for the added big-table columns; settleqty
            // comes from billentry.qty, which TransAmountFunction multiplies by priceandtax.
            repoColFullSrcColMap.putIfAbsent("entry_purorg","org");
            repoColFullSrcColMap.putIfAbsent("entry_supplier","supplier");
            repoColFullSrcColMap.putIfAbsent("entry_material","material.id");
            repoColFullSrcColMap.putIfAbsent("unit","billentry.unit");
            repoColFullSrcColMap.putIfAbsent("settleqty","billentry.qty");
            repoColFullSrcColMap.putIfAbsent("transferbillno","billentry.srcbillnumber");
            repoColFullSrcColMap.putIfAbsent("transfer_entryseq","billentry.srcbillentryseq");
        }
    }

    /**
     * 该函数可以调整源数据块（配置记录），比如是否参与union，也可以调整查询条件
     * @param blockCollector
     * @param ctx 报表配置上下文
     */
    @Override
    public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx){
        Map<String, Object> params = ctx.getParams();
        List<QFilter> generalFs = getGeneralFilter(params);

        for (SrcBlockConf srcBlockConf : blockCollector) {
            String srcEntity = srcBlockConf.getSrcEntity();
            QFilter dataFs = srcBlockConf.getDataFs();
            // A block with no filter gets an always-true 1=1 base that is set back on the block,
            // so that conditions can be ANDed onto it.
            if(dataFs == null) {
                dataFs = QFilter.of("1=1");
                srcBlockConf.setDataFs(dataFs);
            }
            if ("pm_vmisettlerecord".equals(srcEntity)) {
                // Only settlement records receive the user's date, organization, supplier,
                // material and settlement-result conditions.
                for (QFilter ctxFixedFs : generalFs) {
                    dataFs.and(ctxFixedFs);
                }
            } else if ("im_purinbill".equals(srcEntity)){
                //不参与union操作
                dataFs.and(QFilter.of("1!=1"));
            }
        }
    }

    /**
     * 该函数方法可以进行union后数据的调整操作。相当于普通的查询插件
     * @param transCollector
     * @param ctx 报表配置上下文
     */
    @Override
    public  void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx){
        // Registers the join-and-amount transform to run on the data after the union.
        transCollector.add(new JoinImTransForm(ctx));
    }

    /**
     * 【自定义】，提取报表的查询条件（结算日期、采购组织、供应商、物料、结算结果）
     * @param filterInfo
     * @return
     */
    private List<QFilter> getGeneralFilter(Map<String, Object> filterInfo) {
        List<QFilter> filters = new ArrayList<>(16);
        // The settledate range includes both boundaries, whose values come from
        // DateUtil.getStartOrEndDate; both parameters have to be Date values because of the casts.
        Date startDate = (Date) filterInfo.get("startdate");
        filters.add(new QFilter("settledate", ">=", DateUtil.getStartOrEndDate(startDate,false)));
        Date endDate = (Date) filterInfo.get("enddate");
        filters.add(new QFilter("settledate", "<=", DateUtil.getStartOrEndDate(endDate,true)));

        DynamicObjectCollection purOrg = (DynamicObjectCollection) filterInfo.get("purorg");//采购组织
        // Organization, supplier and material conditions are added only for a non-empty selection;
        // an empty or missing selection leaves that dimension unfiltered.
        if(purOrg != null && purOrg.size() > 0) {
            Object[] purOrgIds = getBaseDataPkIds(purOrg);
            filters.add(new QFilter("org","in",purOrgIds));
        }

        DynamicObjectCollection supplers = (DynamicObjectCollection)filterInfo
                .get("supplier");//供应商
        if(supplers != null && supplers.size() > 0) {
            // Suppliers are matched on master id through MultiOrgHelper. Organizations are matched
            // on the selected objects' primary keys. Material primary keys are compared with
            // billentry.material.masterid.
            Object[] supplerids = MultiOrgHelper.getMasterIds(supplers);
            filters.add(new QFilter("billentry.supplier.masterid","in",supplerids));
        }

        DynamicObjectCollection materials = (DynamicObjectCollection) filterInfo
                .get("material");//物料
        if(materials != null && materials.size() > 0) {
            Object[] materialIds = getBaseDataPkIds(materials);
            filters.add(new QFilter("billentry.material.masterid","in",materialIds));
        }
        // Only settlement records whose settleresult equals A are reported.
        filters.add(new QFilter("settleresult", "=", "A"));
        return filters;
    }
    private static Object[] getBaseDataPkIds(DynamicObjectCollection col) {
        // Returns null for a null or empty collection; the callers in this class only pass
        // non-empty ones.
        if(col == null || col.size() < 1){
            return null;
        }
        // Primary keys are taken in the order of the collection, one per selected object.
        Object[] pkIds =  new Object[col.size()];
        for(int i = 0;i<col.size();i++){
            DynamicObject baseData = ( DynamicObject)col.get(i);
            pkIds[i] = baseData.getPkValue();
        }
        return pkIds;
    }
}
