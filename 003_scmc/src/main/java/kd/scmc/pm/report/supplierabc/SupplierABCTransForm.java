package kd.scmc.pm.report.supplierabc;

import java.math.BigDecimal;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.scmc.pm.report.helper.PurRptHelper;

/**
 * 对分组加总后的行数据，按含税金额计算供应商ABC分类: the suppliers' rows, largest amount first, classed A, B or C by
 * the cumulative share of their amount (the A and B shares of the query).
 */
public class SupplierABCTransForm implements IDataXTransform {

	private final ReportDataCtx ctx;

	public SupplierABCTransForm(ReportDataCtx ctx) {
		this.ctx = ctx;
	}

	@Override
	public DataSetX doTransform(DataSetX srcData) {
		if (PurRptHelper.hasField(srcData.getRowMeta(), new String[] { "curamountandtax", "purproportion", "group" })) {
			return srcData.orderBy(new String[] { "curamountandtax desc" }).reduceGroup(new SupplierABCFunction(
					(BigDecimal) ctx.getParam("proportiona"), (BigDecimal) ctx.getParam("proportionb")));
		}
		return srcData;
	}
}
