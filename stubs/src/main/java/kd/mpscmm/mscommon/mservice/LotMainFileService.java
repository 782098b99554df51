// Replacement for the supply-chain common module's lot master file service (kd.mpscmm.mscommon), reached through
// DispatchServiceHelper as "mpscmm"/"mscommon"/"LotMainFileService": the lots a bill row may take and what a lot
// brings to the row. Lots are records of bd_lot: the material (its master, "material"), number, producedate and
// expirydate.
package kd.mpscmm.mscommon.mservice;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class LotMainFileService {

	/** The lots of the row's material; null where the row has no material. */
	public QFilter getLotMainfFileFilter(DynamicObject bill, DynamicObject entry, String lotField) {
		DynamicObject material = entry == null ? null : entry.getDynamicObject("material");
		DynamicObject master = material == null ? null : material.getDynamicObject("masterid");
		return master == null ? null : new QFilter("material", "=", master.getPkValue());
	}

	/**
	 * The lot's properties a row takes, each mapped to the row's field (as "<entry>.<field>") that takes it: the row
	 * of the lot field ("<entry>.lot") gets the lot's number, production and expiry dates.
	 */
	public Map<String, String> getReturnParamMapping(DynamicObject bill, DynamicObject entry, String lotField) {
		String entryKey = lotField.substring(0, lotField.lastIndexOf('.') + 1);
		Map<String, String> mapping = new LinkedHashMap<>(4);
		mapping.put("number", entryKey + "lotnumber");
		mapping.put("producedate", entryKey + "producedate");
		mapping.put("expirydate", entryKey + "expirydate");
		return mapping;
	}
}
