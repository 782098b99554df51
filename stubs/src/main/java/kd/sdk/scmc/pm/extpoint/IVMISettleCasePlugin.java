// Stand-in for the purchase SDK's extension point of the VMI settlement (kd.sdk): a customer's plug-in, listed for
// the scenario in the app registry, that adjusts the settle models the transfer bills settle by.
package kd.sdk.scmc.pm.extpoint;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public interface IVMISettleCasePlugin {

	/** The settle models to settle the bills by; null or empty keeps the given ones. */
	List<DynamicObject> adjustSettleModel(DynamicObject[] settleBills, List<DynamicObject> settleModels);
}
