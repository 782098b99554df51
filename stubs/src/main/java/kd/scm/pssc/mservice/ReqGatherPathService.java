// Replacement for the supply-chain collaboration app's service of requisition gathering paths (cloud "scm", app
// "pssc", service "IReqGatherPathService") that the purchase app passes calls on to: a gathering path (a record of
// pssc_reqgatherpath: reqorg, material, gatherorg; no material: any) sends the requisitions of an organisation to the
// organisation that gathers them. A request is JSON ({"reqorg": id, "material": id}, with any other keys the caller
// wants back); the answer is the request with the gathering organisation ("gatherorg", null where no path fits), a
// path of the material winning over one of any material.
package kd.scm.pssc.mservice;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.host.Values;

public class ReqGatherPathService {

	/** The gathering organisation of each request of a JSON list. */
	public String queryReqGatherPath(String parameter) {
		List<JSONObject> requests = JSON.parseArray(parameter, JSONObject.class);
		return JSON.toJSONString(requests.stream().map(this::gather).collect(Collectors.toList()));
	}

	/** The gathering organisation of one request. */
	public String singleQueryReqGatherPath(String parameter) {
		return JSON.toJSONString(gather(JSON.parseObject(parameter)));
	}

	private Map<String, Object> gather(JSONObject request) {
		Object gatherOrg = null;
		for (DynamicObject path : DataStore.all("pssc_reqgatherpath")) {
			Object material = Values.plain(path.get("material"));
			boolean anyMaterial = material == null || Long.valueOf(0L).equals(material);
			if (Values.equal(path.get("reqorg"), request.get("reqorg"))
					&& (anyMaterial || Values.equal(material, request.get("material")))
					&& (gatherOrg == null || !anyMaterial)) {
				gatherOrg = Values.plain(path.get("gatherorg"));
			}
		}
		request.put("gatherorg", gatherOrg);
		return request;
	}
}
