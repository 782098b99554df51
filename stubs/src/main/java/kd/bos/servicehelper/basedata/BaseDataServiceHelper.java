// Stand-in for the host platform's base data service (kd.bos): the base data an organisation may use (the records
// it created, and those no organisation created: createorg), and the units a material may be counted in (its base
// unit and the units of its conversions, records of bd_multimeasureunit: materialid, measureunitid, numerator,
// denominator), and a quantity converted between a material's units by those conversions.
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.host.Values;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.msbd.business.helper.BillQuantityHelper;

public class BaseDataServiceHelper {

	/** The filter of the entity's records that the organisation may use. */
	public static QFilter getBaseDataFilter(String entityName, Long orgId) {
		return new QFilter("createorg", "=", orgId).or(QFilter.isNull("createorg"));
	}

	/**
	 * The conversion of the material's unit into its base unit: the bd_multimeasureunit record (one unit is
	 * numerator/denominator base units); null where the material has none for the unit.
	 */
	public static DynamicObject getMUConv(Long materialId, Long unitId, Long baseUnitId) {
		for (DynamicObject conversion : DataStore.all("bd_multimeasureunit")) {
			if (Values.equal(conversion.get("materialid"), materialId)
					&& Values.equal(conversion.get("measureunitid"), unitId)) {
				return conversion;
			}
		}
		return null;
	}

	/** The filter of the entity's records that the organisations created, and, with includeUnassigned, the others. */
	public static QFilter getBaseDataFilter(String entityName, List<Long> orgIds, boolean includeUnassigned) {
		QFilter filter = new QFilter("createorg", "in", orgIds);
		return includeUnassigned ? filter.or(QFilter.isNull("createorg")) : filter;
	}

	/** The quantity of the material (its master's id) in the source unit, in the target unit. */
	public static BigDecimal getDesmuCount(Long materialId, Long srcUnitId, BigDecimal srcQty, Long desUnitId) {
		return BillQuantityHelper.getDesQtyConv(materialId, DataStore.find("bd_measureunits", srcUnitId), srcQty,
				DataStore.find("bd_measureunits", desUnitId));
	}

	/** The units of the material: the given unit first, then those its conversions name. */
	public static List<Long> getAssistMUListResult(Long materialId, long unitId, String type) {
		List<Long> unitIds = new ArrayList<>();
		unitIds.add(unitId);
		for (DynamicObject conversion : DataStore.all("bd_multimeasureunit")) {
			if (Values.equal(conversion.get("materialid"), materialId)) {
				Long id = ((Number) Values.plain(conversion.get("measureunitid"))).longValue();
				if (!unitIds.contains(id)) {
					unitIds.add(id);
				}
			}
		}
		return unitIds;
	}

	/**
	 * The rate from one currency to another in the exchange rate table on the date: of the records of bd_exrate
	 * (exratetable, orgcur, cur, effectdate, excval) of the table and currencies, the latest in effect by then; zero
	 * for none.
	 */
	public static BigDecimal getExchangeRate(Long exRateTableId, Long srcCurId, Long tgtCurId, Date date) {
		DynamicObject latest = null;
		for (DynamicObject rate : DataStore.find("bd_exrate", rate -> Values.equal(rate.get("exratetable"), exRateTableId)
				&& Values.equal(rate.get("orgcur"), srcCurId) && Values.equal(rate.get("cur"), tgtCurId)
				&& !rate.getDate("effectdate").after(date))) {
			if (latest == null || rate.getDate("effectdate").after(latest.getDate("effectdate"))) {
				latest = rate;
			}
		}
		return latest == null ? BigDecimal.ZERO : latest.getBigDecimal("excval");
	}

	/**
	 * The base currency and exchange rate table of an accounting organisation ("baseCurrencyID",
	 * "exchangeRateTableID"), from its record of bd_baseaccounting (org, basecurrency, exratetable); null for none.
	 */
	public static Map<String, Long> getBaseAccountingInfo(Long orgId) {
		List<DynamicObject> found = DataStore.find("bd_baseaccounting", base -> Values.equal(base.get("org"), orgId));
		if (found.isEmpty()) {
			return null;
		}
		Map<String, Long> info = new HashMap<>(2);
		info.put("baseCurrencyID", (Long) found.get(0).getDynamicObject("basecurrency").getPkValue());
		info.put("exchangeRateTableID", (Long) found.get(0).getDynamicObject("exratetable").getPkValue());
		return info;
	}

	/** The units of the material, as above; the stand-in keeps no units of other kinds to leave out. */
	public static List<Long> getAssistMUListResult(Long materialId, long unitId, String type, Boolean includeSelf) {
		return getAssistMUListResult(materialId, unitId, type);
	}
}
