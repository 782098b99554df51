/*
 * Splits one group of supplier rows into A, B and C classes by each row's share of the group's
 * total tax-inclusive amount. Rows are buffered while the total is summed; then each row's
 * percentage share is written into the purproportion column and added to a running total. The
 * class is chosen from that running total against the A share and the A+B share, so the result
 * depends on the order the rows arrive in. Output rows keep the source layout.
 */
package kd.scmc.pm.report.supplierabc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

public class SupplierABCFunction extends GroupReduceFunction {
	
	/**
	 * Thresholds in percent: A is the cumulative share for class A, and A+B is the cumulative
	 * limit for class B. The constructor overwrites both zero defaults.
	 */
	private BigDecimal PROPORTIONA = new BigDecimal(0);
	private BigDecimal PROPORTIONB = new BigDecimal(0);
	
    public SupplierABCFunction(BigDecimal proportionA, BigDecimal proportionB) {
    	PROPORTIONA = proportionA;
    	PROPORTIONB = proportionB;
    }
    
    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
    	BigDecimal allAmount = BigDecimal.ZERO;
        Iterator<RowX> iterator = iterable.iterator();
        RowMeta rowMeta = getResultRowMeta();
        String[] fieldNames = rowMeta.getFieldNames();
        List<Object[]> list = new LinkedList<>();
        int curAmountAndTaxIndex = rowMeta.getFieldIndex("curamountandtax");

        // 遍历行数据并累计金额
        while (iterator.hasNext()) {
            RowX rowX = iterator.next();
            BigDecimal curAmountAndTax = rowX.getBigDecimal(curAmountAndTaxIndex);
            allAmount = allAmount.add(curAmountAndTax);
            Object[] values = new Object[fieldNames.length];
            for(int i = 0 ; i < fieldNames.length ; i++) {
            	values[i] = rowX.get(i);
            }
            list.add(values);
        }
        BigDecimal purproportion = BigDecimal.ZERO;
        int purProportionIndex = rowMeta.getFieldIndex("purproportion");
        int groupIndex = rowMeta.getFieldIndex("group");
        
        for (Object[] value : list) {
        	BigDecimal curAmountAndTax = (BigDecimal) value[curAmountAndTaxIndex];
        	BigDecimal rowPurProportion = BigDecimal.ZERO;
        	// 计算采购占比
        	if (allAmount.compareTo(BigDecimal.ZERO) != 0) {
                // The share is rounded to four places before scaling, so it keeps two decimals as
                // a percentage: 1/3 gives 0.3333, then 33.3300.
                rowPurProportion = curAmountAndTax.divide(allAmount, 4, RoundingMode.HALF_UP).multiply(
                		BigDecimal.valueOf(100));
                value[purProportionIndex] = rowPurProportion;
            }
        	purproportion = purproportion.add(rowPurProportion);
        	
        	// 根据累计采购占比来设置分组
            if (purproportion.compareTo(PROPORTIONA) < 0) {
                // 累计采购占比小于A类比例
            	value[groupIndex] = "A";
            } else if (purproportion.compareTo(PROPORTIONA) >= 0
            		&& purproportion.subtract(rowPurProportion).compareTo(PROPORTIONA) < 0) {
                // 累计采购占比达到A类比例，但未累加本行前小于A类比例，分组为A
            	value[groupIndex] = "A";
            } else if (purproportion.compareTo(PROPORTIONA) >= 0
                    && purproportion.subtract(rowPurProportion).compareTo(PROPORTIONB.add(PROPORTIONA)) < 0) {
            	// 未累加本行前的累计采购占比小于A类与B类比例之和，分组为B
            	value[groupIndex] = "B";
            } else {
                // 其余分组为C
            	value[groupIndex] = "C";
            }
            collector.collect(new RowX(value));
        }
        
    }

    @Override
    public RowMeta getResultRowMeta() {
    	RowMeta sourceRowMeta = getSourceRowMeta();
    	// The result layout is the source layout, so purproportion and group must already be
    	// columns of the incoming rows.
    	return sourceRowMeta;
    }

}
