// Replacement for the supplier-collaboration app's outsourcing order service (cloud "scm", app "pur", service
// "PurXOrderOmService") that the outsourcing order change bill calls once it is saved: the collaboration orders
// (pur_order) made from the outsourcing orders are being changed too (changestatus "B").
package kd.scm.pur.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

public class PurXOrderOmService {

	/** Marks the collaboration orders of the outsourcing orders (their ids as text) changing: "success", "fail". */
	public Map<String, String> updatePurOrderChangeStatusAfterSave(List<String> omOrderIds) {
		List<String> updated = new ArrayList<>();
		for (String omOrderId : omOrderIds) {
			HashSet<Long> orders = BFTrackerServiceHelper
					.findTargetBills("pm_om_purorderbill", new Long[] { Long.valueOf(omOrderId) })
					.getOrDefault("pur_order", new HashSet<>());
			for (Long orderId : orders) {
				DynamicObject order = DataStore.find("pur_order", orderId);
				order.set("changestatus", "B");
				DataStore.save(order);
				updated.add(String.valueOf(orderId));
			}
		}
		Map<String, String> result = new HashMap<>(2);
		result.put("success", String.join(",", updated));
		result.put("fail", "");
		return result;
	}
}
