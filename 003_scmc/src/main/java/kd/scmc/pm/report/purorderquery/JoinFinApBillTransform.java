/*
 * Adds payable amounts to the report data, but only when the report has a source block for
 * pm_purorderbill. It groups the rows by invoicesupplier and hands each group to
 * JoinFinApBillFunction. It also passes the order block's report columns that are also big table
 * columns; with no such block the data passes through unchanged.
 */
package kd.scmc.pm.report.purorderquery;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algox.DataSetX;
import kd.bos.algox.Grouper;
import kd.bplat.scmc.report.conf.ReportConf;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;

/**
 * 关联财务应付单
 */
public class JoinFinApBillTransform implements IDataXTransform {
    public ReportDataCtx ctx;

    public JoinFinApBillTransform(ReportDataCtx ctx) {
        this.ctx = ctx;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // The loop does not break, so if several blocks use pm_purorderbill, the last one is the
        // one used.
        List<SrcBlockConf> srcBlockConf = ctx.getReportConf().getSrcBlockConf();
        SrcBlockConf orderBlockConf = null;
        for (SrcBlockConf blockConf : srcBlockConf) {
            if ("pm_purorderbill".equals(blockConf.getSrcEntity())) {
                orderBlockConf = blockConf;
            }
        }

        // 当前沒有选择采购订单分录页签字段，不计算核销金额
        if (orderBlockConf != null) {
            // Grouping by invoicesupplier means each reduce call sees the rows of one supplier
            // value.
            Grouper groupby = srcData.groupBy(new String[]{"invoicesupplier"});
            srcData = groupby.reduceGroup(new JoinFinApBillFunction(srcData.getRowMeta(),
                    getShowFields(orderBlockConf)));
        }
        return srcData;
    }


    /**
     * Keeps only those mapped report columns of the block that are also in the big table set;
     * these become the columns selected after the join.
     */
    private String[] getShowFields(SrcBlockConf blockConf) {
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

    /**
     * Starts from the shown key and quantity columns, then lets each plugin of the report
     * configuration add columns to the set.
     */
    private Set<String> getBigTableFields(ReportDataCtx ctx) {
        Set<String> bigTableCols = new HashSet<>(32);
        bigTableCols.addAll(ctx.getShowKeyCols());
        bigTableCols.addAll(ctx.getShowQtyCols());
        ReportConf reportConf = ctx.getReportConf();
        for (IReportDataHandle plugin : reportConf.getPlugins()) {
            plugin.handleBigtableCols(bigTableCols, ctx);
        }
        return bigTableCols;
    }
}
