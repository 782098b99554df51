/*
 * Classifies each group's rows as A, B or C by their running share of the group's total amount,
 * and writes each row's own share, in percent, into purproportion. Rows must arrive sorted by
 * amount descending so the largest amounts fill class A first. The thresholds are percents on a 0
 * to 100 scale. Groups whose amounts sum to zero produce no output rows.
 */
package kd.scmc.pm.report.materialabc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

public class MaterialABCFunction extends GroupReduceFunction {

    private final BigDecimal proportiona;
    private final BigDecimal proportionb;

	public MaterialABCFunction(BigDecimal PROPORTIONA, BigDecimal PROPORTIONB) {
		this.proportionb = PROPORTIONB;
		this.proportiona = PROPORTIONA;
	}
    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        RowMeta rowMeta = getSourceRowMeta();
        Iterator<RowX> iterator =iterable.iterator();
        int amountIndex = rowMeta.getFieldIndex("amount");
        int groupIndex = rowMeta.getFieldIndex("group");
        int purproportionIndex = rowMeta.getFieldIndex("purproportion");
        // Rows are buffered because the total must be known before any share can be computed, and
        // the iterable is walked only once.
        List<RowX> iteratorCopy = new ArrayList<>();
        BigDecimal amountAll = BigDecimal.ZERO;

        while (iterator.hasNext()) {
            RowX rowX = iterator.next();
            BigDecimal bigDecimal = rowX.getBigDecimal(amountIndex);
            amountAll = amountAll.add(bigDecimal);
            iteratorCopy.add(rowX);
        }
        // Returning here drops the whole group from the result instead of dividing by a zero
        // total.
        if (amountAll.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        // 如果不为零，就累加起来判断
        BigDecimal purproportion = BigDecimal.ZERO;
        for (RowX rowX : iteratorCopy) {
            BigDecimal amount  = rowX.getBigDecimal(amountIndex);
            //本行金额占比=本行金额/总金额*100
            BigDecimal rowpurproportion = amount.multiply(new BigDecimal(100)).divide(amountAll, 8, RoundingMode.HALF_UP);
            purproportion = purproportion.add(rowpurproportion);

            // A row is A while the running share stays below A, or when it is the row that crosses
            // A. It is B when the share before it was still below A plus B, and C otherwise.
            // Example with A=70, B=20 and amounts 60, 30, 10: the running shares 60, 90, 100 give
            // A, then A (the previous share 60 is below 70), then C (the previous share 90 is not
            // below 90).
            if (purproportion.compareTo(proportiona) < 0) {
                //累计比例小于A类比例
                rowX.set(groupIndex, "A");
            }
            //上一行累计比例小于A类比例
            else if (purproportion.compareTo(proportiona) >= 0 && purproportion.subtract(rowpurproportion).compareTo(proportiona) < 0) {
                rowX.set(groupIndex, "A");
            }
            //上一行累计比例小于A类与B类比例之和
            else if (purproportion.compareTo(proportiona) >= 0 && purproportion.subtract(rowpurproportion).compareTo(proportionb.add(proportiona)) < 0) {
                rowX.set(groupIndex, "B");
            }
            else {
                rowX.set(groupIndex, "C");
            }
            rowX.set(purproportionIndex, rowpurproportion);
            collector.collect(rowX);
        }

    }

    @Override
    public RowMeta getResultRowMeta() {
        return getSourceRowMeta();
    }
}
