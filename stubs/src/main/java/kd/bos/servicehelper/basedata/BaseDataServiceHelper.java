// Stand-in for the host platform's base data service (kd.bos): the base data an organisation may use (the records
// it created, and those no organisation created: createorg), and the units a material may be counted in (its base
// unit and the units of its conversions, records of bd_multimeasureunit: materialid, measureunitid, numerator,
// denominator), and a quantity converted between a material's units by those conversions.
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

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

	/** The units of the material, as above; the stand-in keeps no units of other kinds to leave out. */
	public static List<Long> getAssistMUListResult(Long materialId, long unitId, String type, Boolean includeSelf) {
		return getAssistMUListResult(materialId, unitId, type);
	}
}
