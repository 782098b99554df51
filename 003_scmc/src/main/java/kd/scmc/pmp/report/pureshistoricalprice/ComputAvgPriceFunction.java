/*
 * Reduce step that appends an average-price column to each grouped row. For every input row it
 * copies all source columns into a row one slot wider. It then divides the summed local-currency
 * tax-inclusive amount by the summed base quantity and stores the result in the new last column,
 * which getResultRowMeta names recordavgprice. Rounding is HALF_UP at the currency's
 * priceprecision, else 2 places, and a null or zero amount or quantity gives zero instead of
 * dividing. Because the inputs are sums, the result is weighted: amounts 100 and 60 over
 * quantities 10 and 2 give 160/12 = 13.33, not 20, the mean of the unit prices.
 */
package kd.scmc.pmp.report.pureshistoricalprice;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;

public class ComputAvgPriceFunction extends GroupReduceFunction {

	/**
	 * Keyed by currency id. It is null when the no-argument constructor is used, which keeps every
	 * row at the default precision of 2.
	 */
	private Map<Object, DynamicObject> currencyMap; 
	
	public  ComputAvgPriceFunction () {
		
	}
	
	 public  ComputAvgPriceFunction (Map<Object, DynamicObject> currencyMap ){
	    	this.currencyMap = currencyMap;
	    }
	
	
	@Override
	public void reduce(Iterable<RowX> rows, Collector collector) {
		 Iterator<RowX> iterator = rows.iterator();
	        RowMeta meta = getSourceRowMeta();
	        String[] fieldNames = meta.getFieldNames();
	        int curamountandtaxIndex = meta.getFieldIndex("curamountandtax");
	        int baseqtyIndex = meta.getFieldIndex("baseqty");
	        int currencyIndex = meta.getFieldIndex("currency");
	        
	        while (iterator.hasNext()) {
	            // The width must match getResultRowMeta: the source columns plus recordavgprice at
	            // index fieldNames.length.
	            RowX output = new RowX(fieldNames.length + 1);
	            RowX input = iterator.next();
	            
	            for (int i = 0; i < fieldNames.length; i++) {
	                String fieldName = fieldNames[i];
	                Object value = input.get(meta.getFieldIndex(fieldName));
	                output.set(i, value);
	            }
	            
	            // 新增的平均价格字段位于最后一列
	            int curhistorypriceIndex = fieldNames.length;
	            BigDecimal curamountandtax = input.getBigDecimal(curamountandtaxIndex);
	            BigDecimal baseqty = input.getBigDecimal(baseqtyIndex);
	            Long currencyID = input.getLong(currencyIndex);
	            
	            // 精度取值
				int pricePrecision = 2;
		        // A missing map, or an id that is not in it, leaves pricePrecision at 2; for
		        // example 100 / 3 then stores 33.33.
		        if (currencyMap != null){
		        		DynamicObject currency = currencyMap.get(currencyID);
		        		if (currency != null) {
		        			pricePrecision = currency.getInt("priceprecision");
		        		}
		        }
	            
	            	if (curamountandtax == null || baseqty == null || curamountandtax.compareTo(BigDecimal.ZERO) == 0 || baseqty.compareTo(BigDecimal.ZERO) == 0 ) {
	            		// 当含税金额或者数量为零时， 直接将平均价格置为零
	            		output.set(curhistorypriceIndex, BigDecimal.ZERO);
	            	} else {
	            		// 平均价格 = 本位币含税金额合计 / 基本数量合计
	            		BigDecimal historyprice = curamountandtax.divide(baseqty, pricePrecision, BigDecimal.ROUND_HALF_UP);
	            		output.set(curhistorypriceIndex, historyprice);
	            	}    
	  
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
        newFields[fields.length] = new Field("recordavgprice", DataType.BigDecimalType);
        RowMeta rowMeta = new RowMeta(newFields);
        return rowMeta;
	}

}
