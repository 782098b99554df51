/*
 * Carries one row's amount calculation as a single mutable holder: the caller sets the tax flag,
 * quantity, prices, tax rate, discount, exchange rate and precisions, and the results are the
 * amount, tax amount and their sum in settlement and local currency. Nothing here computes or
 * checks a value; each field has its own getter and setter, and every setter stores what it is
 * given, null included.
 */
package kd.scmc.pm.business.pojo;

import java.math.BigDecimal;

/**
 * The inputs and results of one entry row's amount calculation (AmountHelper.getAmount). Precisions not given are 10.
 */
public class AmountInfo {

	/** 是否含税 */
	private boolean tax;
	/** 数量 */
	private BigDecimal qty;
	/** 单价 */
	private BigDecimal price;
	/** 含税单价 */
	private BigDecimal priceAndTax;
	/** 税率(%) */
	private BigDecimal taxRate;
	/** 折扣方式 */
	private String discountType;
	/** 单位折扣(率) */
	private BigDecimal discountRate;
	/** 折扣额 */
	private BigDecimal discountAmount;
	/** 汇率 */
	private BigDecimal exChangeRate;
	/** 是否间接汇率 */
	private boolean indirectExRate;
	/** 结算币单价精度 */
	private int settlePricePrecision = 10;
	/** 结算币金额精度 */
	private int settleAmtPrecision = 10;
	/** 本位币金额精度 */
	private int currencyAmtPrecision = 10;
	/** 金额 */
	private BigDecimal amount;
	/** 税额 */
	private BigDecimal taxAmount;
	/** 价税合计 */
	private BigDecimal amountAndTax;
	/** 金额(本位币) */
	private BigDecimal curAmount;
	/** 税额(本位币) */
	private BigDecimal curTaxAmount;
	/** 价税合计(本位币) */
	private BigDecimal curAmountAndTax;

	/**
	 * False until setTax is called, as a boolean field starts false.
	 */
	public boolean isTax() {
		return tax;
	}

	public void setTax(boolean tax) {
		this.tax = tax;
	}

	/**
	 * Null until set, as no BigDecimal field here has an initial value; arithmetic on it needs the
	 * caller to have set it first.
	 */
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

	/**
	 * Null until set; whether this rate is an indirect one is kept apart, in indirectExRate.
	 */
	public BigDecimal getExChangeRate() {
		return exChangeRate;
	}

	public void setExChangeRate(BigDecimal exChangeRate) {
		this.exChangeRate = exChangeRate;
	}

	public boolean isIndirectExRate() {
		return indirectExRate;
	}

	public void setIndirectExRate(boolean indirectExRate) {
		this.indirectExRate = indirectExRate;
	}

	public int getSettlePricePrecision() {
		return settlePricePrecision;
	}

	/**
	 * Stores any int, zero or negative included; no range is checked here.
	 */
	public void setSettlePricePrecision(int settlePricePrecision) {
		this.settlePricePrecision = settlePricePrecision;
	}

	public int getSettleAmtPrecision() {
		return settleAmtPrecision;
	}

	public void setSettleAmtPrecision(int settleAmtPrecision) {
		this.settleAmtPrecision = settleAmtPrecision;
	}

	public int getCurrencyAmtPrecision() {
		return currencyAmtPrecision;
	}

	public void setCurrencyAmtPrecision(int currencyAmtPrecision) {
		this.currencyAmtPrecision = currencyAmtPrecision;
	}

	/**
	 * A result field: it stays null until the calculation or a caller sets it, so reading it first
	 * yields null.
	 */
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

	/**
	 * Local-currency results are held apart from the settlement-currency ones and set one by one,
	 * so one may be set while another is still null.
	 */
	public BigDecimal getCurAmount() {
		return curAmount;
	}

	public void setCurAmount(BigDecimal curAmount) {
		this.curAmount = curAmount;
	}

	public BigDecimal getCurTaxAmount() {
		return curTaxAmount;
	}

	public void setCurTaxAmount(BigDecimal curTaxAmount) {
		this.curTaxAmount = curTaxAmount;
	}

	/**
	 * No agreement between this sum and curAmount plus curTaxAmount is enforced here.
	 */
	public BigDecimal getCurAmountAndTax() {
		return curAmountAndTax;
	}

	public void setCurAmountAndTax(BigDecimal curAmountAndTax) {
		this.curAmountAndTax = curAmountAndTax;
	}
}
