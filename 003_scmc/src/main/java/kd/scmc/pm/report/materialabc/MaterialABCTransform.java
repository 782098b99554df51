/*
 * Adds the ABC classification to grouped report data. When all five needed fields exist, rows are
 * sorted by amount descending and reduced with MaterialABCFunction using the A and B thresholds;
 * otherwise the data is returned unchanged.
 */
package kd.scmc.pm.report.materialabc;

import java.math.BigDecimal;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.scmc.pm.report.helper.PurRptHelper;

/**
 * 对分组加总后的行数据，按金额计算物料ABC分类
 *
 */
public class MaterialABCTransform implements IDataXTransform {

    private BigDecimal PROPORTIONA;
    private BigDecimal PROPORTIONB;



    public MaterialABCTransform(BigDecimal proportiona, BigDecimal proportionb) {
		this.PROPORTIONB = proportionb;
		this.PROPORTIONA = proportiona;
	}

	@Override
	public DataSetX doTransform(DataSetX srcData) {
		if (PurRptHelper.hasField(srcData.getRowMeta(), new String[] { "material", "currency", "purproportion", "group", "amount" })) {
			// The descending sort must come before the reduce, because the function assigns
			// classes by running share in row order.
			return srcData.orderBy(new String[] { "amount desc" })
					.reduceGroup(new MaterialABCFunction(this.PROPORTIONA,this.PROPORTIONB));
		}
		return srcData;
	}
	
}
