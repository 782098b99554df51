/*
 * Regroups open-order detail rows through OpenOrderBillFunction, using the unit,
 * calculation-standard and filter settings read from the report context.
 */
package kd.scmc.pm.report.openorder;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.scmc.pm.report.helper.PurRptHelper;

/**
 * 在途明细数据计算转换
 */
public class OpenOrderBillTransform implements IDataXTransform {

	private ReportDataCtx ctx;

	OpenOrderBillTransform(ReportDataCtx ctx) {
		this.ctx = ctx;
	}

	@Override
	public DataSetX doTransform(DataSetX srcData) {

		// 是否按采购单位统计(数量、在途、收货、入库)
		boolean isCountByUnit = (Boolean) ctx.getParam("countbyunit");
		// 在途计算标准
		String openCalcStandard = (String) ctx.getParam("opencalcstandard");
		// 过滤条件
		String filterCondition = (String) ctx.getParam("filtercondition");
		// When hasField accepts the row metadata against the eight quantity fields, rows are
		// reduced per group; otherwise srcData is returned unchanged.
		if (PurRptHelper.hasField(srcData.getRowMeta(),
				new String[] { "qty", "receiveqty", "invqty", "openqty", "baseqty", "receivebaseqty", "invbaseqty", "openbaseqty" })) {
			DataSetX dataSetX = srcData.reduceGroup(new OpenOrderBillFunction(isCountByUnit, openCalcStandard, filterCondition));
			return dataSetX;
		} else {
			return srcData;
		}
	}
}
