/*
 * Reduce step that fills in two unit prices on every row in place and re-emits the row with the
 * source schema. historyprice becomes amountandtax / qty, rounded HALF_UP at the settlement
 * currency's priceprecision. curhistoryprice becomes curamountandtax / baseqty at the local
 * currency's priceprecision. Both precisions are looked up per row through the optional currency
 * map and default to 2. A null or zero amount or quantity yields zero instead of a division, so no
 * row is dropped here.
 */
package kd.scmc.pmp.report.pureshistoricalprice;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;

public class PurHistPriceFunction extends GroupReduceFunction {
	
	/**
	 * Maps a currency id to a currency record that is read for priceprecision. It is null when the
	 * no-argument constructor is used.
	 */
	private Map<Object, DynamicObject> currencyMap; 
	
	/**
	 * 不指定币别，精度取默认值
	 */
	public PurHistPriceFunction() {
		
	}
	/**
	 * 按币别取精度
	 */
	public PurHistPriceFunction(Map<Object, DynamicObject> currencyMap) {
		this.currencyMap = currencyMap;
	}
	
	@Override
	public void reduce(Iterable<RowX> rows, Collector collector) {
         Iterator<RowX> iterator = rows.iterator();
         RowMeta meta = getSourceRowMeta();
         String[] fieldNames = meta.getFieldNames();
         int amountandtaxIndex = meta.getFieldIndex("amountandtax");
         int qtyIndex = meta.getFieldIndex("qty");
         int curamountandtaxIndex = meta.getFieldIndex("curamountandtax");
         int baseqtyIndex = meta.getFieldIndex("baseqty");
         int settleCurrencyIndex = meta.getFieldIndex("settlecurrency");
         int currencyIndex = meta.getFieldIndex("currency");
         while (iterator.hasNext()) {
             RowX input = iterator.next();
             BigDecimal amountandtax = input.getBigDecimal(amountandtaxIndex);
             BigDecimal qty = input.getBigDecimal(qtyIndex);
             BigDecimal curamountandtax = input.getBigDecimal(curamountandtaxIndex);
             BigDecimal baseqty = input.getBigDecimal(baseqtyIndex);
             // Both currency ids are read before the field loop because each row may carry its own
             // settlement and local currency, so precision is resolved row by row.
             Long currencyID = input.getLong(currencyIndex);
             Long settleCurrencyID = input.getLong(settleCurrencyIndex);
             
             // 精度取值
 			 int pricePrecision = 2;
 			 int priceSettlePrecision = 2;
 	        	// Example: with settlement precision 4, amountandtax 100 and qty 3 give
 	        	// historyprice 33.3333. Without a map entry the same row gives 33.33.
 	        	if (currencyMap != null) {
 	        			// 本位币币别
 		        		DynamicObject currency = currencyMap.get(currencyID);
 		        		if (currency != null) {
 		        			// 本位币单价精度
 		        			pricePrecision = currency.getInt("priceprecision");
 		        		}
 		        		// 结算币别
 		        		DynamicObject settleCurrency = currencyMap.get(settleCurrencyID);
 		        		if (settleCurrency != null) {
 		        			// 结算币别单价精度
 		        			priceSettlePrecision = settleCurrency.getInt("priceprecision");
 		        		}
 	        	}
 	        	
             for (int i =0; i< fieldNames.length; i++) {
                 String fieldName = fieldNames[i];
                 
                 // Column names are matched ignoring case, and only the two price columns are
                 // recomputed; whatever value they held before is overwritten.
                 if (fieldName.equalsIgnoreCase("historyprice")) {
                	 	if (amountandtax == null || qty == null || amountandtax.compareTo(BigDecimal.ZERO) == 0 || qty.compareTo(BigDecimal.ZERO) == 0) {
                     		// 当含税金额或者数量为零时， 直接将历史价格置为零
                     		input.set(i,BigDecimal.ZERO );
                	 	} else {
                     		BigDecimal historyprice = amountandtax.divide(qty, priceSettlePrecision, BigDecimal.ROUND_HALF_UP);
                    		 input.set(i, historyprice);
                     }
                } else  if (fieldName.equalsIgnoreCase("curhistoryprice")) {              	
               	 	if (curamountandtax == null || baseqty == null ||curamountandtax.compareTo(BigDecimal.ZERO) == 0 || baseqty.compareTo(BigDecimal.ZERO) == 0) {
               	 		// 当本位币含税金额或者数量为零时， 直接将本位币历史价格置为零
               	 		input.set(i, BigDecimal.ZERO);
               	 	} else {
               	 		// Uses the local precision, not the settlement one, so the two prices on
               	 		// one row can have different scales.
               	 		BigDecimal curhistoryprice = curamountandtax.divide(baseqty, pricePrecision, BigDecimal.ROUND_HALF_UP);
               	 		input.set(i, curhistoryprice);
               	 	}
                } else {
                     // 其他字段直接赋值
                     Object value = input.get(meta.getFieldIndex(fieldName));
                     input.set(i, value);
                 }
 
             }
 
             // The mutated input row itself is emitted, which is why getResultRowMeta can return
             // the unchanged source meta.
             collector.collect(input);
         }
	}

	@Override
	public RowMeta getResultRowMeta() {
        RowMeta sourceRowMeta = getSourceRowMeta();
        return sourceRowMeta;
	}

}
