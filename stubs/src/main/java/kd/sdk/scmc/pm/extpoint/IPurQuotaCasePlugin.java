// Stand-in for the purchase SDK's extension point of the quota order push (kd.sdk): a customer's plug-in, listed for
// the scenario in the app registry, that adds values to the orders pushed from quota lines.
package kd.sdk.scmc.pm.extpoint;

import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface IPurQuotaCasePlugin {

	/** For the quota lines of one supplier: the order values (JSON) of each line, by its requisition row's id. */
	Map<String, String> getCustomPushOrderInfos(Collection<DynamicObject> quotaLines);
}
