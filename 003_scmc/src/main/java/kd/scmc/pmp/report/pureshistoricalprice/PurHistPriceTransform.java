/*
 * Transforms report data into a purchase history price listing with a high/low/average code per
 * entry row. If any of the sixteen required columns is missing, the input is returned untouched.
 * Otherwise the rows are sorted and priced by PurHistPriceFunction, and rows with a nonzero local
 * price feed three aggregates: record high and low per material, and a quantity-weighted average
 * per material and currency. These are left-joined back, ComputHistoryPriceFunction assigns codes
 * A to E, and the codes are joined onto the priced rows by material, entry id and id, then copied
 * into compare. Rows with zero historyprice are then dropped and the result is sorted again.
 */
package kd.scmc.pmp.report.pureshistoricalprice;

import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.DataSetX;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;

public class PurHistPriceTransform implements IDataXTransform {


	@Override
	public DataSetX doTransform(DataSetX srcData) {
		// Every name listed is read later by a select, join, filter, sort or reducer. A partial
		// schema therefore falls through to the unchanged input instead of failing partway through
		// the pipeline.
		if (!this.hasField(srcData.getRowMeta(), 
				new String[] {"material", 
						"settlecurrency", 
						"currency", 
						"biztime", 
						"amountandtax", 
						"qty", 
						"curamountandtax", 
						"baseqty", 
						"historyprice", 
						"curhistoryprice",
						"entryid",
						"auxpty",
						"id",
						"billno",
						"rowseq",
						"compare"})) {
			
			return srcData;
		} else {
			// 排序 
			srcData = srcData.orderBy(new String[] {"material desc", "biztime desc"});
			
			// Loads every bd_currency record (filter 1=1) with its precisions. The same map serves
			// both reducers, which read priceprecision by currency id.
			Map<Object, DynamicObject> currencyMap = BusinessDataServiceHelper.loadFromCache("bd_currency", "id, priceprecision, amtprecision", new QFilter[]{QFilter.of("1=1")});
						
			// 1、计算历史价格和本位币历史价格
			DataSetX resData = srcData.reduceGroup(new PurHistPriceFunction(currencyMap));
			
			// 2、取出计算最高、最低、平均价所需的字段
	        DataSetX hisPrice = resData.select(new String[]{"historyprice", "curhistoryprice",
	        		"material", "currency", "entryid", "auxpty", "id",
	        		"curamountandtax","baseqty"});
	        
	        // 过滤没有价格的
	        hisPrice = hisPrice.filter("curhistoryprice" + " != 0");
			// 3 各历史价格查询，按物料汇总（取本位币历史价格）
	        
 	        // 3.1 历史最高价
	        DataSetX recordHighPrice = hisPrice.groupBy(new String[] {"material"}).max("curhistoryprice", "recordhighprice");
	        // 保留字段：物料、最高价
	        recordHighPrice = recordHighPrice.select(new String[] {"material", "recordhighprice"});
	        // 3.2 历史最低价
	        DataSetX recordLowPrice = hisPrice.groupBy(new String[] {"material"}).min("curhistoryprice", "recordlowprice");
	        // 保留字段：物料、最低价
	        recordLowPrice = recordLowPrice.select(new String[] {"material", "recordlowprice"});
	        
	        // 3.3 平均价：按物料和币别汇总本位币含税金额与基本数量
	        DataSetX recordAvgPrice = hisPrice.groupBy(new String[] {"material", "currency"}).sum("curamountandtax").sum("baseqty");
	        
 	        // 自行实现平均值
	        recordAvgPrice = recordAvgPrice.reduceGroup(new ComputAvgPriceFunction(currencyMap));
	        // 取需要的字段
	        recordAvgPrice = recordAvgPrice.select(new String[] {"material", "currency", "recordavgprice"});
	        
	        // 历史最高价
	        DataSetX dataSet = hisPrice.leftJoin(recordHighPrice).on("material", "material")
	        				.select(new String[]{"material", "currency", "entryid", "id",
	        								 "curhistoryprice", "auxpty", 
	        								 "curamountandtax", "baseqty"}, new String[] {"recordhighprice"});
	        // 历史最低价
			dataSet = dataSet.leftJoin(recordLowPrice).on("material", "material")
					.select(new String[]{"material", "currency", "entryid", "id",
								 "curhistoryprice", "auxpty", 
								 "curamountandtax", "baseqty", "recordhighprice"}, new String[] {"recordlowprice"});
			
	        // 历史平均价
			DataSetX allSet = dataSet.leftJoin(recordAvgPrice).on("material", "material").on("currency", "currency")
					.select(new String[]{"material", "entryid", "id", 
								 "curhistoryprice", "auxpty",
								 "curamountandtax", "baseqty", "recordhighprice", "recordlowprice"}, new String[] {"recordavgprice"});
			// 4、根据本位币历史价格计算 compared，值域为(A、B、C、D、E)
			// 4.1 过滤 本位币历史价格 为0的
			allSet = allSet.filter("curhistoryprice" + " != 0");
			// 4.2 计算compared
			DataSetX buildSet = allSet.reduceGroup(new ComputHistoryPriceFunction());
			// 4.3 取出需要的字段：物料、分录内码、单据内码、compared
			buildSet = buildSet.select(new String[] {"material", "entryid", "id", "compared"});
			
			// 5、最终组装数据
			// 历史价格数据保留
			String[] fieldNames = srcData.getRowMeta().getFieldNames();

			// The left join keeps every priced row, and rows whose curhistoryprice was zero never
			// reached buildSet, so they receive a null compared. Material, entry id and id
			// together pick out one entry row. Selecting fieldNames restores the original column
			// list, and compared is added after it.
			DataSetX finish = resData.leftJoin(buildSet).on("material", "material").on("entryid", "entryid").on("id", "id")
											.select(fieldNames, new String[] {"compared"});

			// 将 compared 的值写入 compare 字段
			finish = finish.reduceGroup(new GroupReduceFunction() {
				
				// Same copy as ComputCompareFunction: compared overwrites compare in place, null
				// for unmatched rows, and the schema stays the same.
				@Override
				public void reduce(Iterable<RowX> rows, Collector collector) {
					 Iterator<RowX> iterator = rows.iterator();
				        RowMeta meta = getSourceRowMeta();
				        int comparedIndex = meta.getFieldIndex("compared");
				        int compareIndex = meta.getFieldIndex("compare");
				        while (iterator.hasNext()) {
				            RowX output = iterator.next();
				            String compared = output.getString(comparedIndex);
				            output.set(compareIndex, compared);
				            collector.collect(output);
				        }
				}
				@Override
				public RowMeta getResultRowMeta() {
					return sourceRowMeta;
				}
			});
			// Rows whose historyprice is zero, including those with a zero or null amount or
			// quantity, are removed last. The rest are sorted by material, business time and bill
			// number descending, then row sequence ascending.
			DataSetX finalData = finish.filter("historyprice" + "!= 0").orderBy(new String[] {"material desc", "biztime" + " desc", "billno" + " desc", "rowseq" + " asc"});
			return finalData;
		}
	}
	
	/**
	 * Returns false at the first name whose lookup yields null, and true when all are found; an
	 * empty array yields true.
	 */
	private boolean hasField(RowMeta rowMeta, String[] fields) {
		for(String field : fields) {
			Field metaField = rowMeta.getField(field, false);
			
			if (metaField == null) {
				return false;
			}
		}
		
		return true;
	}

}
