// Replacement for the supply-chain base module's data control service (kd.mpscmm.msbd), reached through
// DispatchServiceHelper as "mpscmm"/"msbd"/"DataCtrlService": which materials a bill's operator, operator group and
// department may buy. A rule is a record of msbd_datactrl: a material (its master, "material") and the operator
// group, operator or department ("operatorgroup", "operator", "dept") that may buy it; a material with no rule may be
// bought by anyone.
package kd.mpscmm.msbd.mservice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.host.Query;
import kd.bos.host.Values;

public class DataCtrlService {

	private static final String[] HOLDERS = { "operatorgroup", "operator", "dept" };

	/** For each bill by its id, each material (at the path, by id) and whether the bill's holders may buy it. */
	public Map<Long, Map<Long, Boolean>> checkBatchData(DynamicObject[] bills, String materialPath) {
		List<DynamicObject> rules = DataStore.all("msbd_datactrl");
		Map<Long, Map<Long, Boolean>> result = new HashMap<>();
		for (DynamicObject bill : bills) {
			Map<Long, Boolean> materials = new HashMap<>();
			String entry = materialPath.substring(0, materialPath.indexOf('.'));
			for (DynamicObject row : bill.getDynamicObjectCollection(entry)) {
				Object material = Query.value(bill, Map.of(entry, row), materialPath);
				if (material != null) {
					materials.put(((Number) material).longValue(), allowed(bill, material, rules));
				}
			}
			result.put((Long) bill.getPkValue(), materials);
		}
		return result;
	}

	private static boolean allowed(DynamicObject bill, Object material, List<DynamicObject> rules) {
		boolean ruled = false;
		for (DynamicObject rule : rules) {
			if (!Values.equal(rule.get("material"), material)) {
				continue;
			}
			ruled = true;
			for (String holder : HOLDERS) {
				Object ruleHolder = Values.plain(rule.get(holder));
				if (ruleHolder != null && Values.equal(ruleHolder, bill.get(holder))) {
					return true;
				}
			}
		}
		return !ruled;
	}
}
