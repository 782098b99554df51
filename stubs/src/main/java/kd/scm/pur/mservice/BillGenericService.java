// Replacement for the supplier-collaboration app's generic bill service (cloud "scm", app "pur", service
// "IBillGenericService") that the outsourcing order's unaudit calls: it unaudits and deletes the collaboration
// bills of an entity by their ids, all or none; a bill that is not there fails the call.
package kd.scm.pur.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.host.DataStore;

public class BillGenericService {

	/** Deletes the bills ("ids") of the entity ("entityName"); "success" and, where it fails, "message". */
	public Map<String, Object> unAuditAndDeleteBill(Map<String, Object> param) {
		String entityName = (String) param.get("entityName");
		List<Object> ids = new ArrayList<>((List<?>) param.get("ids"));
		Map<String, Object> result = new HashMap<>(2);
		for (Object id : ids) {
			if (DataStore.find(entityName, id) == null) {
				result.put("success", Boolean.FALSE);
				result.put("message", String.format(ResManager.loadKDString("单据%s不存在。", "BillGenericService_0",
						"scm-pur"), id));
				return result;
			}
		}
		ids.forEach(id -> DataStore.delete(entityName, id));
		result.put("success", Boolean.TRUE);
		return result;
	}
}
