package kd.scmc.pmp.consts;

import java.util.Map;

/**
 * 价目表调价字段: the fields of a purchase price list that its price adjustment bill takes over.
 */
public class PurPriceAdjustConst {

	/** 表头: the head fields of the price list that its adjustment bill takes over. */
	public static final String[] HEAD_FIELD = { "org", "supplierid", "currency", "pricelisttypeid", "istax" };

	/**
	 * 价格明细: the fields of a price row that an adjustment row takes over, by their names in the adjustment row; the
	 * prices, limits, tax rate and dates start there as they are, to be adjusted.
	 */
	public static final Map<String, String> PRICE_ENTRY_FIELD = Map.ofEntries(Map.entry("material", "material"),
			Map.entry("unit", "unit"), Map.entry("baseunit", "baseunit"), Map.entry("auxpty", "auxpty"),
			Map.entry("taxrate", "taxrate"), Map.entry("taxrateid", "adjtaxrateid"), Map.entry("price", "adjprice"),
			Map.entry("priceandtax", "adjpriceandtax"), Map.entry("pricefloor", "adjpricefloor"),
			Map.entry("priceceiling", "adjpriceceiling"), Map.entry("priceeffectdate", "adjpriceeffectdate"),
			Map.entry("priceexpirydate", "adjpriceexpirydate"));

	/** The paths of the price rows' fields that the adjustment takes over, as a price list is loaded by. */
	public static final String[] PRICE_ENTRY_FILTER_FIELD = PRICE_ENTRY_FIELD.keySet().stream()
			.map(field -> "priceentryentity." + field).toArray(String[]::new);
}
