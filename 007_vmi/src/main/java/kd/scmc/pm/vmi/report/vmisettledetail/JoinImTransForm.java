/*
 * Post-union transform that enriches VMI settlement rows with inbound bill data and recomputes
 * their tax-inclusive amount. It runs only when entryid_im, purinbillentryid, priceandtax and
 * settleqty are all present. The report configuration must also have both a pm_vmisettlerecord
 * block and an im_purinbill block. The helpers derive the im_purinbill select list, filter and
 * fill columns from the block mappings and the big-table column set. JoinImFunction and then
 * TransAmountFunction are then applied to the data.
 */
package kd.scmc.pm.vmi.report.vmisettledetail;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algox.DataSetX;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.conf.ReportConf;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.ReportDataHandle;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;

/**
 * Package kd.scmc.pm.vmi.report.vmisettledetail
 * <p>寄售转移业务数据转换类</p>
 */
public class JoinImTransForm extends AbstractDataXTransform {

    /**
     * Join keys for JoinImFunction plus the two factors that TransAmountFunction multiplies.
     */
    private static String[] mustFields = new String[]{"entryid_im", "purinbillentryid","priceandtax","settleqty"};

    public JoinImTransForm(ReportDataCtx ctx) {
        super(ctx);
    }


    @Override
    boolean validFields(List<String> fields) {
        boolean flag = true;
        for (String field : mustFields) {
            if (!fields.contains(field)) {
                flag = false;
                break;
            }
        }
        return flag;
    }

    @Override
    DataSetX transform(DataSetX srcData) {
        List<SrcBlockConf> srcBlockConf = ctx.getReportConf().getSrcBlockConf();
        SrcBlockConf vmiBlockConf = null;
        SrcBlockConf imBlockConf = null;
        // When more than one block has the same source entity, the last one in the list is used.
        for (SrcBlockConf blockConf : srcBlockConf) {
            if ("pm_vmisettlerecord".equals(blockConf.getSrcEntity())) {
                vmiBlockConf = blockConf;
            }
            if ("im_purinbill".equals(blockConf.getSrcEntity())) {
                imBlockConf = blockConf;
            }
        }

        // The amount is computed after the join, so it works on the row values as they stand after
        // the inbound fields are filled in.
        if (vmiBlockConf != null && imBlockConf != null) {
            // 关联数据
            srcData = srcData.reduceGroup(new JoinImFunction(srcData.getRowMeta()
                    ,buildSelectCols(imBlockConf),getImQFilter(imBlockConf),
                    getShowFields(imBlockConf), getShowFields(vmiBlockConf)));

           // 计算含税金额
            srcData = srcData.reduceGroup(new TransAmountFunction());
        }
        return srcData;
    }

    /**
     * 获取 im_purinbill 配置的过滤条件
     * @return
     */
    private QFilter getImQFilter(SrcBlockConf orderBlockConf) {
        // Loads the configuration by report entity instead of reading ctx.getReportConf(). It
        // starts from an always-true 1=1 condition and combines in the data filter of every block
        // whose source entity matches the given block.
        ReportConf reportConf = ReportDataHandle.loadReportConf(ctx.getReportEntity());

        QFilter orderQfilter = QFilter.of("1=1");
        for (SrcBlockConf blockConf : reportConf.getSrcBlockConf()) {
            if (orderBlockConf.getSrcEntity().equals(blockConf.getSrcEntity())){
                orderQfilter.and(blockConf.getDataFs());
            }
        }
        return orderQfilter;
    }

    /**
     * 构建select的查询字段，回填的字段必须在里面
     * @return
     */
    private String buildSelectCols(SrcBlockConf block) {
        Set<String> fields = getBigTableFields(ctx);
        Map<String, String> repoColSrcColMap = block.getRepoColFullSrcColMap();
        StringBuilder selectCols = new StringBuilder();
        int i = 0;
        // Each mapped report column that belongs to the big-table set becomes "sourcePath alias".
        // For example, entryid_im→billentry.id and id_im→id give "billentry.id entryid_im,id
        // id_im", in the map's iteration order.
        for (Map.Entry<String, String> entry : repoColSrcColMap.entrySet()) {
            if (fields.contains(entry.getKey())) {
                // i counts the columns appended so far, so a comma goes before every column except
                // the first.
                if (i++ != 0) {
                    selectCols.append(',');
                }
                selectCols.append(entry.getValue()).append(' ').append(entry.getKey());
            }
        }
        return selectCols.toString();
    }

    /**
     * 获取 bigtable的字段（各个配置单据都会预先增加一些字段，这里过滤出这些字段）
     * @param ctx
     * @return
     */
    private Set<String> getBigTableFields(ReportDataCtx ctx) {
        // Big-table columns are the shown key and quantity columns plus whatever each report
        // plugin adds. VmiSettleDetailReportHandler, for instance, adds purinbillentryid and
        // entryid_im.
        Set<String> bigTableCols = new HashSet<>(32);
        bigTableCols.addAll(ctx.getShowKeyCols());
        bigTableCols.addAll(ctx.getShowQtyCols());

        ReportConf reportConf = ctx.getReportConf();
        for (IReportDataHandle plugin : reportConf.getPlugins()) {
            plugin.handleBigtableCols(bigTableCols, ctx);
        }
        return bigTableCols;
    }

    /**
     * 获取回填的字段
     * @param blockConf
     * @return
     */
    private String[] getShowFields(SrcBlockConf blockConf) {
        // Fill columns are the block's report columns that are also big-table columns; because a
        // HashSet collects them, their order is not defined.
        Set<String> allFields = getBigTableFields(ctx);
        Set<String> showFields = new HashSet<>();
        Map<String, String> repoColSrcColMap = blockConf.getRepoColFullSrcColMap();
        for (String key : repoColSrcColMap.keySet()) {
            if (allFields.contains(key)) {
                showFields.add(key);
            }
        }
        return showFields.toArray(new String[showFields.size()]);
    }


}
