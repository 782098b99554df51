// Replacement for the supply-chain common module's lot master file service (kd.mpscmm.mscommon), reached through
// DispatchServiceHelper as "mpscmm"/"mscommon"/"LotMainFileService": the lots a bill row may take and what a lot
// brings to the row. Lots are records of bd_lot: the material (its master, "material"), number, producedate and
// expirydate. An operation keeps the lots of a bill's rows: the lot of the row's number (the field the registry
// names for the lot field, lotnumber.<entity>.<lot field>, else "lotnumber"), made where there is none.
package kd.mpscmm.mscommon.mservice;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.host.DataStore;
import kd.bos.host.Registry;
import kd.bos.host.Values;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;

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

	/** The lot of each row's number, made where there is none, by the row's seq: its id, or "ERROR" and why. */
	public Map<Integer, String> saveLotMainFileByBillOperate(String operation, DynamicObject bill,
			DynamicObjectCollection rows, String lotidField) {
		String lotField = lotidField.substring(lotidField.lastIndexOf('.') + 1);
		String numberField = Registry.get("lotnumber." + bill.getDataEntityType().getName() + "." + lotField);
		Map<Integer, String> lots = new LinkedHashMap<>();
		for (int i = 0; i < rows.size(); i++) {
			String number = rows.get(i).getString(numberField == null ? "lotnumber" : numberField);
			DynamicObject material = rows.get(i).getDynamicObject("material");
			if (number.isEmpty()) {
				continue;
			} else if (material == null) {
				lots.put(i + 1, "ERRORLOTNUMBERCLEAR" + String.format(ResManager.loadKDString("第%s行没有物料。",
						"LotMainFileService_0", "mpscmm-mscommon"), i + 1));
				continue;
			}
			Object master = material.get("masterid.id");
			List<DynamicObject> found = DataStore.find("bd_lot",
					lot -> Values.equal(lot.get("material"), master) && number.equals(lot.getString("number")));
			DynamicObject lot = found.isEmpty() ? new DynamicObject(MetadataServiceHelper.getDataEntityType("bd_lot"))
					: found.get(0);
			if (found.isEmpty()) {
				lot.set("material", master);
				lot.set("number", number);
				DataStore.save(lot);
			}
			lots.put(i + 1, String.valueOf(lot.getPkValue()));
		}
		return lots;
	}
}
