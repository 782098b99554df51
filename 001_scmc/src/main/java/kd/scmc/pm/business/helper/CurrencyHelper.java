package kd.scmc.pm.business.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.pm.enums.ExchangeTypeEnum;

/**
 * 币别与汇率: an organisation's base currency and exchange rate table, and the rate between two currencies. An
 * organisation keeps its base currency (basecurrency, bd_currency) and exchange rate table (exratetable,
 * bd_exratetable) in bos_org, or takes those of the nearest organisation above it (parent) that keeps them. A rate is
 * a record of bd_exrate: its table (exratetable), the currency it converts from (sourcecurrency) and to
 * (targetcurrency), the rate (exchangerate), how it is applied (exchangetype, see ExchangeTypeEnum) and the days it is
 * in force (effectdate, expirydate; no expiry date: for ever).
 */
public class CurrencyHelper {

	private static final String BOS_ORG = "bos_org";
	private static final String BD_EXRATE = "bd_exrate";
	private static final String PARENT = "parent";
	/** 本位币 */
	private static final String BASECURRENCY = "basecurrency";
	/** 汇率表 */
	private static final String EXRATETABLE = "exratetable";
	private static final String EXCHANGERATE = "exchangerate";
	private static final String EXCHANGETYPE = "exchangetype";

	/**
	 * The organisation's base currency ("baseCurrencyID") and exchange rate table ("exchangeRateTableID"); null where
	 * neither the organisation nor one above it keeps a base currency.
	 */
	public static Map<String, Long> getCurrencyAndExRateTable(Long orgId) {
		DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, BOS_ORG);
		while (org != null && org.getDynamicObject(BASECURRENCY) == null) {
			DynamicObject parent = org.getDynamicObject(PARENT);
			org = parent == null ? null : BusinessDataServiceHelper.loadSingleFromCache(parent.getPkValue(), BOS_ORG);
		}
		if (org == null) {
			return null;
		}
		DynamicObject exRateTable = org.getDynamicObject(EXRATETABLE);
		Map<String, Long> currencyAndExRateTable = new HashMap<>(2);
		currencyAndExRateTable.put("baseCurrencyID", (Long) org.getDynamicObject(BASECURRENCY).getPkValue());
		currencyAndExRateTable.put("exchangeRateTableID", exRateTable == null ? null : (Long) exRateTable.getPkValue());
		return currencyAndExRateTable;
	}

	/**
	 * The organisation's base currency (bd_currency); null where neither it nor one above it keeps one.
	 */
	public static DynamicObject getCurrency(Long orgId) {
		Map<String, Long> currencyAndExRateTable = getCurrencyAndExRateTable(orgId);
		return currencyAndExRateTable == null ? null
				: BusinessDataServiceHelper.loadSingleFromCache(currencyAndExRateTable.get("baseCurrencyID"),
						"bd_currency");
	}

	/**
	 * The rate ("exchangerate") and how it is applied ("exchangetype") that convert an amount in the source currency
	 * into the target currency on the date, from the exchange rate table: one, direct, for the same currency; the
	 * latest rate in force on the date (today where no date is given) otherwise. The map is empty where the table
	 * has no such rate.
	 */
	public static Map<String, Object> getExRateMap(Long srcCurrencyId, Long desCurrencyId, Long exRateTableId,
			Date date) {
		Map<String, Object> exRateMap = new HashMap<>(2);
		if (srcCurrencyId != null && srcCurrencyId.equals(desCurrencyId)) {
			exRateMap.put(EXCHANGERATE, BigDecimal.ONE);
			exRateMap.put(EXCHANGETYPE, ExchangeTypeEnum.DIRECT.getValue());
			return exRateMap;
		}
		Date day = date == null ? new Date() : date;
		QFilter filter = new QFilter(EXRATETABLE, "=", exRateTableId)
				.and(new QFilter("sourcecurrency", "=", srcCurrencyId))
				.and(new QFilter("targetcurrency", "=", desCurrencyId))
				.and(new QFilter("effectdate", "<=", day))
				.and(new QFilter("expirydate", "is null", null).or(new QFilter("expirydate", ">=", day)));
		DynamicObjectCollection rates = QueryServiceHelper.query(BD_EXRATE, "exchangerate,exchangetype,effectdate",
				new QFilter[] { filter }, "effectdate desc");
		if (!rates.isEmpty()) {
			exRateMap.put(EXCHANGERATE, rates.get(0).getBigDecimal(EXCHANGERATE));
			exRateMap.put(EXCHANGETYPE, rates.get(0).getString(EXCHANGETYPE));
		}
		return exRateMap;
	}
}
