// Replacement for the supply-chain base module's amount information of a bill row (kd.mpscmm.msbd): what
// BillAmountHelper calculates the row's amounts from. The exchange rate and local currency precision a caller gives
// are kept with it; the calculation works in the settlement currency only.
package kd.mpscmm.msbd.common.pojo;

import java.math.BigDecimal;

public class BillAmountInfo {

	private boolean tax;
	private boolean inputamount;
	private BigDecimal qty;
	private BigDecimal price;
	private BigDecimal priceAndTax;
	private BigDecimal taxRate;
	private String discountType;
	private BigDecimal discountRate;
	private BigDecimal discountAmount;
	private BigDecimal amount;
	private BigDecimal taxAmount;
	private BigDecimal amountAndTax;
	private BigDecimal exChangeRate;
	private boolean indirectExRate;
	private int settlePricePrecision;
	private int settleAmtPrecision;
	private int currencyAmtPrecision;

	public boolean isTax() {
		return tax;
	}

	public void setTax(boolean tax) {
		this.tax = tax;
	}

	public boolean isInputamount() {
		return inputamount;
	}

	public void setInputamount(boolean inputamount) {
		this.inputamount = inputamount;
	}

	public BigDecimal getQty() {
		return qty;
	}

	public void setQty(BigDecimal qty) {
		this.qty = qty;
	}

	public BigDecimal getPrice() {
		return price;
	}

	public void setPrice(BigDecimal price) {
		this.price = price;
	}

	public BigDecimal getPriceAndTax() {
		return priceAndTax;
	}

	public void setPriceAndTax(BigDecimal priceAndTax) {
		this.priceAndTax = priceAndTax;
	}

	public BigDecimal getTaxRate() {
		return taxRate;
	}

	public void setTaxRate(BigDecimal taxRate) {
		this.taxRate = taxRate;
	}

	public String getDiscountType() {
		return discountType;
	}

	public void setDiscountType(String discountType) {
		this.discountType = discountType;
	}

	public BigDecimal getDiscountRate() {
		return discountRate;
	}

	public void setDiscountRate(BigDecimal discountRate) {
		this.discountRate = discountRate;
	}

	public BigDecimal getDiscountAmount() {
		return discountAmount;
	}

	public void setDiscountAmount(BigDecimal discountAmount) {
		this.discountAmount = discountAmount;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

	public BigDecimal getTaxAmount() {
		return taxAmount;
	}

	public void setTaxAmount(BigDecimal taxAmount) {
		this.taxAmount = taxAmount;
	}

	public BigDecimal getAmountAndTax() {
		return amountAndTax;
	}

	public void setAmountAndTax(BigDecimal amountAndTax) {
		this.amountAndTax = amountAndTax;
	}

	public void setExChangeRate(BigDecimal exChangeRate) {
		this.exChangeRate = exChangeRate;
	}

	public void setIndirectExRate(boolean indirectExRate) {
		this.indirectExRate = indirectExRate;
	}

	public int getSettlePricePrecision() {
		return settlePricePrecision;
	}

	public void setSettlePricePrecision(int settlePricePrecision) {
		this.settlePricePrecision = settlePricePrecision;
	}

	public int getSettleAmtPrecision() {
		return settleAmtPrecision;
	}

	public void setSettleAmtPrecision(int settleAmtPrecision) {
		this.settleAmtPrecision = settleAmtPrecision;
	}

	public void setCurrencyAmtPrecision(int currencyAmtPrecision) {
		this.currencyAmtPrecision = currencyAmtPrecision;
	}
}
