// Replacement for the product data app's BOM query service (cloud "mmc", app "pdm", service "MsBomQueryService")
// that the outsourcing order asks for a row's BOM: the audited, enabled BOM (pdm_mftbom: material, status, enable,
// type, version, configuredcode, auxproperty) of the material master, of one of the types where any are given, of
// the configuration code where one is given and of the auxiliary property where one is given, whose version
// (bd_bomversion: effectdate, invaliddate) holds on the date or that has none; of several, the one whose version
// took effect last.
package kd.mmc.pdm.mservice;

import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.host.Values;

public class MsBomQueryService {

	/** The BOM of the material (its master) for the row; null where none fits. The third argument goes unused. */
	public DynamicObject queryBomCacheByMaterial(DynamicObject master, Long orgId, Object unused, Set<Long> types,
			Date date, String selectProperties, String orderBy, DynamicObject auxProperty, Long configuredCodeId) {
		List<DynamicObject> boms = DataStore.find("pdm_mftbom",
				bom -> Values.equal(bom.get("material.masterid"), master.getPkValue())
						&& "C".equals(bom.getString("status")) && "1".equals(bom.getString("enable"))
						&& (types == null || types.isEmpty() || types.contains(bom.getLong("type.id")))
						&& (configuredCodeId == null || configuredCodeId == 0L
								|| configuredCodeId == bom.getLong("configuredcode.id"))
						&& (auxProperty == null || Values.equal(bom.get("auxproperty"), auxProperty))
						&& holds(bom.getDynamicObject("version"), date));
		DynamicObject latest = null;
		for (DynamicObject bom : boms) {
			if (latest == null || effect(bom).after(effect(latest))) {
				latest = bom;
			}
		}
		return latest;
	}

	private static boolean holds(DynamicObject version, Date date) {
		return version == null || !version.getDate("effectdate").after(date) && version.getDate("invaliddate").after(date);
	}

	private static Date effect(DynamicObject bom) {
		DynamicObject version = bom.getDynamicObject("version");
		return version == null ? new Date(0L) : version.getDate("effectdate");
	}
}
