/*
 * Reduce step that labels each row's local-currency history price against its material's record
 * high, record low and average. Each source row is copied into a row one slot wider, and a code is
 * written to the compared column that getResultRowMeta appends. The branches are tried in order,
 * so equality with the average wins even when the price is also the high or the low. With high 10,
 * low 4 and average 6, price 6 gives C, 10 gives A, 4 gives B, 8 gives D and 5 gives E.
 */
package kd.scmc.pmp.report.pureshistoricalprice;

import java.math.BigDecimal;
import java.util.Iterator;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

public class ComputHistoryPriceFunction extends GroupReduceFunction {

	@Override
	public void reduce(Iterable<RowX> rows, Collector collector) {
		 Iterator<RowX> iterator = rows.iterator();
	        RowMeta meta = getSourceRowMeta();
	        String[] fieldNames = meta.getFieldNames();
	        int curhistorypriceIndex = meta.getFieldIndex("curhistoryprice");
	        int recordhighpriceIndex = meta.getFieldIndex("recordhighprice");
	        int recordlowpriceIndex = meta.getFieldIndex("recordlowprice");
	        int recordavgpriceIndex = meta.getFieldIndex("recordavgprice");
	        while (iterator.hasNext()) {
	            RowX output = new RowX(fieldNames.length + 1);
	            RowX input = iterator.next();

	            for (int i = 0; i < fieldNames.length; i++) {
	                String fieldName = fieldNames[i];
	                Object value = input.get(meta.getFieldIndex(fieldName));
	                output.set(i, value);
	            }
	            
	            // Same index as the compared field appended last in getResultRowMeta, so the two
	            // must change together.
	            int historypriceIndex = fieldNames.length;
	            // The four prices are compared without null checks, so every row needs
	            // curhistoryprice, recordhighprice, recordlowprice and recordavgprice set.
	            BigDecimal historyprice = input.getBigDecimal(curhistorypriceIndex);
	            BigDecimal recordhighprice = input.getBigDecimal(recordhighpriceIndex);
	            BigDecimal recordlowprice = input.getBigDecimal(recordlowpriceIndex);
	            BigDecimal recordavgprice = input.getBigDecimal(recordavgpriceIndex);
	            // 按本位币历史价格与最高、最低、平均价比较，得出 compared
	            if (historyprice.compareTo(recordavgprice) == 0) {
	            		// 平均价
	            		output.set(historypriceIndex, "C");
	            } else if (historyprice.compareTo(recordhighprice) >= 0) {
	            		// 最高价
	            		output.set(historypriceIndex, "A");
	            } else if (historyprice.compareTo(recordlowprice) <= 0) {
	            		// 最低价
	            		output.set(historypriceIndex, "B");
	            } else if (historyprice.compareTo(recordavgprice) > 0) {
	            		// 次高价
	            		output.set(historypriceIndex, "D");
	            } else {
	            		// 次低价
	            		output.set(historypriceIndex, "E");
	            }

	            // One output row is emitted per input row, so this step never changes the row
	            // count.
	            collector.collect(output);
	        }
	}

	@Override
	public RowMeta getResultRowMeta() {
		// 复制源元数据
        RowMeta sourceRowMeta = getSourceRowMeta();
        Field[] fields = sourceRowMeta.getFields();
        // 新增字段
        Field[] newFields = new Field[fields.length + 1];
        System.arraycopy(fields, 0, newFields, 0, fields.length);
        newFields[fields.length] = new Field("compared", DataType.StringType);
        RowMeta rowMeta = new RowMeta(newFields);
        return rowMeta;
	}

}
