package kd.scmc.pm.business.pojo;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 货源清单信息: the order quantity limits of one source list row (base unit quantities), with the dates it is
 * valid between where they are known.
 */
public class SourceListInfo {

	private Date effectdate;
	private Date expirydate;
	private final BigDecimal minOrderBaseQty;
	private final BigDecimal maxOrderBaseQty;
	private final BigDecimal packingBaseQty;

	public SourceListInfo(BigDecimal minOrderBaseQty, BigDecimal maxOrderBaseQty, BigDecimal packingBaseQty) {
		this.minOrderBaseQty = minOrderBaseQty;
		this.maxOrderBaseQty = maxOrderBaseQty;
		this.packingBaseQty = packingBaseQty;
	}

	public SourceListInfo(Date effectdate, Date expirydate, BigDecimal minOrderBaseQty, BigDecimal maxOrderBaseQty,
			BigDecimal packingBaseQty) {
		this(minOrderBaseQty, maxOrderBaseQty, packingBaseQty);
		this.effectdate = effectdate;
		this.expirydate = expirydate;
	}

	public Date getEffectdate() {
		return effectdate;
	}

	public Date getExpirydate() {
		return expirydate;
	}

	public BigDecimal getMinOrderBaseQty() {
		return minOrderBaseQty;
	}

	public BigDecimal getMaxOrderBaseQty() {
		return maxOrderBaseQty;
	}

	public BigDecimal getPackingBaseQty() {
		return packingBaseQty;
	}
}
