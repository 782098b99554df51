/*
 * Plain data holder for one purchase history price row: a material id, an entry id, a record id, a
 * compare code and two prices. Each field is exposed through a getter and setter with no checks or
 * conversion.
 */
package kd.scmc.pmp.report.pojo;

import java.math.BigDecimal;

/**
 * <p>采购历史价格对象
 * 
 */
public class PurHistoricalPriceInfo {
	private long material;
	private long entryId;
	private long id;
	private String compare;
	// 当前本位币 历史价格
	private BigDecimal curHistoryPrice;
	/**
	 * Unlike curHistoryPrice, whose comment marks it as the local-currency price, this field
	 * carries no currency note. Both prices stay null until set.
	 */
	private BigDecimal historyPrice;

	public long getMaterial() {
		return material;
	}

	public void setMaterial(long material) {
		this.material = material;
	}

	public long getEntryId() {
		return entryId;
	}

	public void setEntryId(long entryId) {
		this.entryId = entryId;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getCompare() {
		return compare;
	}

	public void setCompare(String compare) {
		this.compare = compare;
	}

	public BigDecimal getCurHistoryPrice() {
		return curHistoryPrice;
	}

	public void setCurHistoryPrice(BigDecimal curHistoryPrice) {
		this.curHistoryPrice = curHistoryPrice;
	}

	public BigDecimal getHistoryPrice() {
		return historyPrice;
	}

	public void setHistoryPrice(BigDecimal historyPrice) {
		this.historyPrice = historyPrice;
	}

}
