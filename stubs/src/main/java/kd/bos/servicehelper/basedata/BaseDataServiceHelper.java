// Stand-in for the host platform's base data service (kd.bos): the base data an organisation may use (the records
// it created, and those no organisation created: createorg), and the units a material may be counted in (its base
// unit and the units of its conversions, records of bd_multimeasureunit: materialid, measureunitid).
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.host.Values;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

	/** The filter of the entity's records that the organisation may use. */
	public static QFilter getBaseDataFilter(String entityName, Long orgId) {
		return new QFilter("createorg", "=", orgId).or(QFilter.isNull("createorg"));
	}

	/** The filter of the entity's records that any of the organisations may use. */
	public static QFilter getBaseDataFilter(String entityName, List<Long> orgIds, boolean includeSelf) {
		return new QFilter("createorg", "in", orgIds).or(QFilter.isNull("createorg"));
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
}
