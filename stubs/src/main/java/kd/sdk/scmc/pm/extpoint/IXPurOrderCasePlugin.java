// Stand-in for the purchase SDK's extension point of the order change bills (kd.sdk): a customer's plug-in, listed
// for the scenario in the app registry, that turns checks of a change bill's taking effect off.
package kd.sdk.scmc.pm.extpoint;

import java.util.Map;

public interface IXPurOrderCasePlugin {

	/** Which checks to turn off: "QTYCHECKCANCEL" and "AMOUNTCHECKCANCEL" set to true. */
	Map<String, Boolean> cancelCheck();
}
