// Replacement for the supplier-collaboration app's service (cloud "scm", app "pur", service "SupColService") that
// the purchase app calls: whether purchasing works with suppliers through the collaboration app (its parameter
// "ispur2scm", a record of bos_appparam of the app "pur"), the demand bills the collaboration app keeps, and which
// mall orders come from another platform than the company's own mall (a mal_order whose "platform" is not "1").
package kd.scm.pur.mservice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.host.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class SupColService {

	private static final String OWN_MALL = "1";

	/** Whether purchasing works with suppliers through the collaboration app. */
	public Boolean isPUR2SCM(String unused) {
		Object on = SystemParamServiceHelper.loadAppParameterFromCache(new AppParam("pur", "02", 0L, 0L))
				.get("ispur2scm");
		return Boolean.TRUE.equals(on);
	}

	/** Keeps the demand bills made from requisitions. */
	public void convert2SrcDemand(List<DynamicObject> demands) {
		SaveServiceHelper.save(demands.toArray(new DynamicObject[0]));
	}

	/** For each mall order, whether it comes from another platform than the company's own mall. */
	public Map<Long, Boolean> isOtherPlat4Mal(List<Long> mallOrderIds) {
		Map<Long, Boolean> otherPlatform = new HashMap<>();
		for (Long id : mallOrderIds) {
			DynamicObject order = DataStore.find("mal_order", id);
			otherPlatform.put(id, order != null && !OWN_MALL.equals(order.getString("platform")));
		}
		return otherPlatform;
	}
}
