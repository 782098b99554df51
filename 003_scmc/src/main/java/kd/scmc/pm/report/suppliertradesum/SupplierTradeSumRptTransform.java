/*
 * Reshapes the supplier trade summary data set. When the source carries the needed columns, rows
 * pass through SupplierTradeSumRptFunction and are then totalled per organisation, supplier,
 * currency, paid amount and bill number.
 */
package kd.scmc.pm.report.suppliertradesum;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.scmc.pm.report.helper.PurRptHelper;

/**
 * 供应商订单结算汇总报表
 *
 */
public class SupplierTradeSumRptTransform implements IDataXTransform {
	/**
	 * These are the columns the source row meta is checked against before any reshaping.
	 */
	private static final String[] fields =new String[] {
			"paidallamount","exchangerate",
			"quotation", "invqty", "payablepriceqty", "returnqty", "priceandtax", "purincuramount",
			"payableamount", "returnamount", "org", "supplier", "currency", "billno",
			"curtaxamount", "curamountandtax", "curamount", "discounttype",
			"discountrate", "taxrateid", "price", "istax" };
	/**
	 * 调整数据源
	 */
	@Override
	public DataSetX doTransform(DataSetX srcData) {
		// If PurRptHelper.hasField rejects the row meta, the source set is returned unchanged;
		// otherwise seven amount columns are summed within each group.
		if(PurRptHelper.hasField(srcData.getRowMeta(), fields)) {
			srcData = srcData.reduceGroup(new SupplierTradeSumRptFunction(				
					)).groupBy(		
							new String[] {"org", "supplier", "currency","paidallamount","billno"
							}).sum("curamount").sum("curtaxamount").sum("curamountandtax").sum("priceandtax")
					.sum("purincuramount").sum("payableamount").sum("returnamount");}

		
		return srcData;
	}

}
