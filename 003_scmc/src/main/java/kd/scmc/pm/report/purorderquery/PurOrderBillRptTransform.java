/*
 * Groups rows through PurOrderBillRptFunction only when the metadata has rowclosestatus,
 * rowterminatestatus and materialtype; otherwise returns the input unchanged.
 */
package kd.scmc.pm.report.purorderquery;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.scmc.pm.report.helper.PurRptHelper;

public class PurOrderBillRptTransform implements IDataXTransform {
	@Override
	public DataSetX doTransform(DataSetX srcData) {

		if(PurRptHelper.hasField(srcData.getRowMeta(), new String[]{"rowclosestatus","rowterminatestatus","materialtype"})){
			return srcData.reduceGroup(new PurOrderBillRptFunction());
		}else{
			return srcData;
		}

	}
}
