package kd.scmc.pm.business.pojo;

/**
 * The header totals that AmountHelper sums a bill's rows into. getInstance gives a new instance with the purchase
 * order's total keys, which a caller may change for its own bill; a total whose key is null is not summed.
 */
public class AmountPropertyKey {

	/** 金额合计 */
	private String totalAmount = "totalamount";
	/** 税额合计 */
	private String totalTaxAmount = "totaltaxamount";
	/** 价税合计汇总 */
	private String totalAllAmount = "totalallamount";

	public static AmountPropertyKey getInstance() {
		return new AmountPropertyKey();
	}

	public String getTotalAmount() {
		return totalAmount;
	}

	public void setTotalAmount(String totalAmount) {
		this.totalAmount = totalAmount;
	}

	public String getTotalTaxAmount() {
		return totalTaxAmount;
	}

	public void setTotalTaxAmount(String totalTaxAmount) {
		this.totalTaxAmount = totalTaxAmount;
	}

	public String getTotalAllAmount() {
		return totalAllAmount;
	}
}
