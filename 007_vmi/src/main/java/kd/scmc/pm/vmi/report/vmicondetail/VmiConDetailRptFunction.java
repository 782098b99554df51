/*
 * Fills the remaining quantity of each report row as delivered quantity minus executed quantity
 * and passes every row on, so the output keeps the input's columns and row count.
 */
package kd.scmc.pm.vmi.report.vmicondetail;

import java.math.BigDecimal;
import java.util.Iterator;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

public class VmiConDetailRptFunction extends GroupReduceFunction {

    public void reduce(Iterable<RowX> iterable, Collector collector) {
        RowMeta rowMeta=getSourceRowMeta();//获取原始行结构
        Iterator<RowX> iterator=iterable.iterator();
        int qtyFieldIndex=rowMeta.getFieldIndex("expqty");
        int excutedQtyFieldIndex= rowMeta.getFieldIndex("excutedqty");
        int remainExcutedQtyFieldIndex=rowMeta.getFieldIndex("remainexcutedqty");
        while (iterator.hasNext()){
            RowX rowX=iterator.next();
            // A null delivered or executed quantity counts as zero, so expqty 10 with excutedqty
            // null gives remainexcutedqty 10, and expqty 10 with excutedqty 4 gives 6.
            BigDecimal qty=rowX.getBigDecimal(qtyFieldIndex)==null?BigDecimal.ZERO:rowX.getBigDecimal(qtyFieldIndex);
            BigDecimal excutedQty=rowX.getBigDecimal(excutedQtyFieldIndex)==null?BigDecimal.ZERO:rowX.getBigDecimal(excutedQtyFieldIndex);
            //待执行数=交货数量-已执行数量
            rowX.set(remainExcutedQtyFieldIndex,qty.subtract(excutedQty));
            collector.collect(rowX);
        }
    }

    /**
     * The result reuses the source row structure because reduce only overwrites a column that
     * already exists.
     */
    public RowMeta getResultRowMeta(){
        return getSourceRowMeta();
    }
}
