/*
 * Recomputes amountandtax on each row as priceandtax multiplied by settleqty and leaves all other
 * columns as they are. The result layout is the source row meta, unchanged.
 */
package kd.scmc.pm.vmi.report.vmisettledetail;

import java.math.BigDecimal;
import java.util.Iterator;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * Package kd.scmc.pm.vmi.report.vmisettledetail
 * <p> 重新计算行总金额</p>
 */
public class TransAmountFunction extends GroupReduceFunction {
    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        Iterator<RowX> iterator = iterable.iterator();
        RowMeta rowMeta = getSourceRowMeta();
        String[] fieldNames = rowMeta.getFieldNames();

        // Indexes are looked up once per group; both columns have to exist, which JoinImTransForm
        // checks through validFields before applying this function.
        int priceandtaxIndex = rowMeta.getFieldIndex("priceandtax");
        int settleqtyIndex = rowMeta.getFieldIndex("settleqty");

        while (iterator.hasNext()) {
            RowX next = iterator.next();
            BigDecimal priceandtax = next.getBigDecimal(priceandtaxIndex);
            BigDecimal settleqty = next.getBigDecimal(settleqtyIndex);
            for (int index = 0; index < fieldNames.length; index++) {
                String fieldName = fieldNames[index];
                // The column name is matched case-insensitively, so a column named AmountAndTax is
                // also recomputed.
                if (fieldName.equalsIgnoreCase("amountandtax")) {
                    // Zero is written when either factor is null or zero. For example, price 12.5
                    // and quantity 4 give 50.0, while price 12.5 and quantity 0 give 0.
                    if (settleqty != null && priceandtax != null
                            && priceandtax.compareTo(BigDecimal.ZERO) != 0
                            && settleqty.compareTo(BigDecimal.ZERO) != 0) {
                        BigDecimal amountandtax = priceandtax.multiply(settleqty);
                        next.set(index, amountandtax);
                    } else {
                        next.set(index,BigDecimal.ZERO);
                    }
                } else {
                    // Every other column is read through its name's index and written back at the
                    // same position, so its value does not change.
                    Object value = next.get(rowMeta.getFieldIndex(fieldName));
                    next.set(index, value);
                }
            }
            collector.collect(next);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        RowMeta sourceRowMeta = getSourceRowMeta();
        return sourceRowMeta;
    }
}
