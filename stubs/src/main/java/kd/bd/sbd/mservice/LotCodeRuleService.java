// Replacement for the supply-chain base data app's lot code rule service (cloud "bd", app "sbd", service
// "LotCodeRuleService") that the outsourcing order asks for its rows' lot numbers: by the row's number (seq), the
// bill's number and the row's number ("<billno>-<seq>") into the lot field (paramMap "lotmap") of each row of the
// entry ("entryfield") whose material (the field "material") is lot managed (bd_materialinventoryinfo of its
// master: enablelot); "ERROR" and why for the other rows.
package kd.bd.sbd.mservice;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.host.DataStore;
import kd.bos.host.Values;

public class LotCodeRuleService {

	public Map<Integer, String> getLotCode(DynamicObject bill, Map<String, String> paramMap) {
		Map<Integer, String> codes = new LinkedHashMap<>();
		DynamicObjectCollection rows = bill.getDynamicObjectCollection(paramMap.get("entryfield"));
		for (int i = 0; i < rows.size(); i++) {
			DynamicObject material = rows.get(i).getDynamicObject(paramMap.get("material"));
			Object master = material == null ? null : material.get("masterid.id");
			boolean lotManaged = master != null && !DataStore.find("bd_materialinventoryinfo",
					info -> Values.equal(info.get("masterid"), master) && info.getBoolean("enablelot")).isEmpty();
			codes.put(i + 1, lotManaged ? bill.getString("billno") + "-" + (i + 1)
					: "ERROR" + String.format(ResManager.loadKDString("第%s行物料未启用批号管理。", "LotCodeRuleService_0",
							"bd-sbd"), i + 1));
		}
		return codes;
	}
}
