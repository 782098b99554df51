// Replacement for the price model's batch adjustment of prices (kd.mpscmm.msbd): which price field of the rows to
// adjust, and by how much: a rate in percent of the price, or an amount added to it (negative to lower it).
package kd.mpscmm.msbd.pricemodel.business.pojo.adjust;

import java.math.BigDecimal;

public class PriceBatchAdjustInfo {

	/** By a rate in percent. */
	public static final String BY_RATE = "RATE";
	/** By an amount. */
	public static final String BY_AMOUNT = "AMOUNT";

	private final String adjustField;
	private final String adjustType;
	private final BigDecimal adjustValue;

	public PriceBatchAdjustInfo(String adjustField, String adjustType, BigDecimal adjustValue) {
		this.adjustField = adjustField;
		this.adjustType = adjustType;
		this.adjustValue = adjustValue;
	}

	public String getAdjustField() {
		return adjustField;
	}

	public String getAdjustType() {
		return adjustType;
	}

	public BigDecimal getAdjustValue() {
		return adjustValue;
	}
}
