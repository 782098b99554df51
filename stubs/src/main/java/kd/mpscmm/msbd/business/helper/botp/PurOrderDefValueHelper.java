// Replacement for the supply-chain base module's default values of generated purchase orders (kd.mpscmm.msbd):
// orders that another app makes get their entry amounts, totals and payment plan from the purchase app's own helper,
// which the app starter hands to the SDK (PmInitializer).
package kd.mpscmm.msbd.business.helper.botp;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.scmc.pm.PmInitializer;

public class PurOrderDefValueHelper {

	/** The orders, completed. */
	public static List<DynamicObject> batchSetPurOrderDefValue(List<DynamicObject> bills) {
		PmInitializer.completeOrderBillInfo.accept(bills);
		return bills;
	}
}
