package kd.scmc.pm.report.suppliertradesum;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Iterator;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.scmc.pm.enums.DiscountTypeEnum;
import kd.scmc.pm.enums.ExchangeTypeEnum;

/**
 * 供应商订单结算汇总: works out, for each order line, the local-currency amounts (tax included) of what was put in
 * stock (invqty), what is payable (payablepriceqty) and what was returned (returnqty): the quantity at the line's
 * tax-included price, less its discount (a percentage, or an amount per unit), converted at the bill's exchange rate
 * (multiplied where the quotation is direct, divided where it is indirect), rounded to two places.
 */
public class SupplierTradeSumRptFunction extends GroupReduceFunction {

	private static final long serialVersionUID = 1L;

	private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

	@Override
	public void reduce(Iterable<RowX> rows, Collector collector) {
		RowMeta meta = getSourceRowMeta();
		Iterator<RowX> iterator = rows.iterator();
		while (iterator.hasNext()) {
			RowX row = iterator.next();
			BigDecimal price = unitPrice(row, meta);
			BigDecimal rate = zeroIfNull(row.getBigDecimal(meta.getFieldIndex("exchangerate")));
			boolean indirect = ExchangeTypeEnum.isIndirectRate(row.getString(meta.getFieldIndex("quotation")));
			row.set(meta.getFieldIndex("purincuramount"), local(row, meta, "invqty", price, rate, indirect));
			row.set(meta.getFieldIndex("payableamount"), local(row, meta, "payablepriceqty", price, rate, indirect));
			row.set(meta.getFieldIndex("returnamount"), local(row, meta, "returnqty", price, rate, indirect));
			collector.collect(row);
		}
	}

	/** The tax-included price of one unit after the line's discount. */
	private static BigDecimal unitPrice(RowX row, RowMeta meta) {
		BigDecimal price = zeroIfNull(row.getBigDecimal(meta.getFieldIndex("priceandtax")));
		String discountType = row.getString(meta.getFieldIndex("discounttype"));
		BigDecimal discountRate = zeroIfNull(row.getBigDecimal(meta.getFieldIndex("discountrate")));
		if (DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {
			return price.multiply(HUNDRED.subtract(discountRate)).divide(HUNDRED, 10, RoundingMode.HALF_UP);
		} else if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
			return price.subtract(discountRate);
		}
		return price;
	}

	private static BigDecimal local(RowX row, RowMeta meta, String qtyField, BigDecimal price, BigDecimal rate,
			boolean indirect) {
		BigDecimal amount = zeroIfNull(row.getBigDecimal(meta.getFieldIndex(qtyField))).multiply(price);
		if (indirect) {
			amount = rate.signum() == 0 ? BigDecimal.ZERO : amount.divide(rate, 10, RoundingMode.HALF_UP);
		} else {
			amount = amount.multiply(rate);
		}
		return amount.setScale(2, RoundingMode.HALF_UP);
	}

	private static BigDecimal zeroIfNull(BigDecimal value) {
		return value == null ? BigDecimal.ZERO : value;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return getSourceRowMeta();
	}
}
