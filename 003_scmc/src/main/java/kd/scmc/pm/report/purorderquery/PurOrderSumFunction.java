/*
 * Passes every row of a group through unchanged, except gift lines: a row whose linetype is "2"
 * gets summarytype set to 3. The output columns are the input columns, so this step can sit
 * anywhere in the pipeline.
 */
package kd.scmc.pm.report.purorderquery;

import java.util.Iterator;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * @Description 重构采购订单执行明细表数据源
 */
public class PurOrderSumFunction extends GroupReduceFunction {

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        RowMeta rowMeta = getSourceRowMeta();
        Iterator<RowX> it = iterable.iterator();
        final int fieldIndexLinetype = rowMeta.getFieldIndex("linetype", false);
        final int fieldIndexSumMaryType = rowMeta.getFieldIndex("summarytype", false);
        while (it.hasNext()){
            RowX row = it.next();
            // getFieldIndex with false returns -1 when linetype is absent, and then every row
            // passes untouched.
            if (-1 != fieldIndexLinetype) {
                String lineType =  row.getString(fieldIndexLinetype);
                if (lineType.equals("2")){//表示赠品行
                    row.set(fieldIndexSumMaryType, 3);
                }
            }
            collector.collect(row);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return getSourceRowMeta();
    }
}
