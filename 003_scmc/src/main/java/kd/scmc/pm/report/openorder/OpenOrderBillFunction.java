/*
 * Recomputes the open quantity of each row in a group and drops rows by the sign of that quantity.
 * For every row, reduce subtracts the received or invoiced quantity from the ordered quantity,
 * using transaction units or base units as chosen at construction. It writes the difference into
 * the open-quantity column and passes the row to the collector only if it survives the sign
 * filter. Rows keep the source layout, so getResultRowMeta returns the source meta unchanged.
 */
package kd.scmc.pm.report.openorder;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.scmc.pm.report.helper.PurRptHelper;

public class OpenOrderBillFunction extends GroupReduceFunction {

    boolean isCountByUnit;
    String openCalcStandard;

    String filterCondition;

    BigDecimal zero = new BigDecimal(0);

    OpenOrderBillFunction(boolean isCountByUnit, String openCalcStandard, String filterCondition) {
        this.isCountByUnit = isCountByUnit;
        this.openCalcStandard = openCalcStandard;
        this.filterCondition = filterCondition;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        RowMeta rowMeta = getSourceRowMeta();
        Iterator<RowX> iterator = iterable.iterator();
        // When no calculation standard is set, the loop never runs, so no row reaches the
        // collector.
        if(this.openCalcStandard != null) {
            String openSubtraction = "";
            // A takes the received quantity and B the invoiced quantity as the subtrahend; any
            // other code leaves the prefix empty, so the subtrahend becomes the minuend column
            // itself and every open quantity comes out zero.
            if ("A".equals(this.openCalcStandard)) {
                openSubtraction = "receive";
            } else if ("B".equals(this.openCalcStandard)) {
                openSubtraction = "inv";
            }
            boolean qtyEQ0 = false;
            boolean qtyUnder0 = false;
            // Filter codes arrive as a comma list: A marks zero open quantities for exclusion and
            // B marks negative ones.
            if(this.filterCondition != null){
                Set<String> conditionSet = PurRptHelper.multipleChoiceStrToSetExcludeEmpty(this.filterCondition,",");
                if(conditionSet.contains("A"))qtyEQ0 = true;
                if(conditionSet.contains("B"))qtyUnder0 = true;
            }

            String minuend;
            String openQtyOrBaseQtyStr;
            if (this.isCountByUnit) {
                openSubtraction += "qty";
                minuend = "qty";
                openQtyOrBaseQtyStr = "openqty";
            } else {
                minuend = "baseqty";
                openSubtraction += "baseqty";
                openQtyOrBaseQtyStr = "openbaseqty";
            }
            int openQtyOrBaseQtyIndex = rowMeta.getFieldIndex(openQtyOrBaseQtyStr);
            int openSubtractionIndex = rowMeta.getFieldIndex(openSubtraction);
            int minuendIndex = rowMeta.getFieldIndex(minuend);
            while (iterator.hasNext()) {
                RowX rowX = iterator.next();
                BigDecimal openSubtractionObj = rowX.getBigDecimal(openSubtractionIndex);
                BigDecimal minuendIndexObj = rowX.getBigDecimal(minuendIndex);
                // Missing quantities count as zero, so qty 10 with no receipt yields an open
                // quantity of 10.
                if (minuendIndexObj == null) {
                    minuendIndexObj = BigDecimal.ZERO;
                }
                if (openSubtractionObj == null) {
                    openSubtractionObj = BigDecimal.ZERO;
                }
                BigDecimal openQtyOrBaseQtyObj = minuendIndexObj.subtract(openSubtractionObj);
                rowX.set(openQtyOrBaseQtyIndex, openQtyOrBaseQtyObj);
                // With no exclusion set, every row passes here and the chain below matches
                // nothing. Otherwise, for qty 10 and receiveqty 12 the open value is -2, which A
                // and B together or B alone drop, while A alone keeps it.
                if(!qtyEQ0 && !qtyUnder0)collector.collect(rowX);
                if(qtyEQ0 && qtyUnder0 && openQtyOrBaseQtyObj.compareTo(zero) > 0) collector.collect(rowX);
                else if(qtyEQ0 && !qtyUnder0 && openQtyOrBaseQtyObj.compareTo(zero) != 0) collector.collect(rowX);
                else if(qtyUnder0 && !qtyEQ0 && openQtyOrBaseQtyObj.compareTo(zero) >= 0) collector.collect(rowX);
            }
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return getSourceRowMeta();
    }
}
