// Part of the host platform stand-in (kd.bos): an organisation giving up a business function (a view type, such as
// "02" purchase), as the organisation form asks it: the checkers that the app registry names for the view type
// (orgbizchecker.<view type>=<classes>) are asked in turn, and the first refusal stops it.
package kd.bos.host;

import kd.bos.org.api.IOrgBizChecker;

public final class OrgFunctions {

	private OrgFunctions() {
	}

	/** Why the organisation may not give up the function; null where it may. */
	public static String checkBizClear(String viewType, long orgId) {
		for (String className : Registry.list("orgbizchecker." + viewType)) {
			IOrgBizChecker checker = Registry.create(className);
			String refusal = checker.checkBizClear(orgId);
			if (refusal != null) {
				return refusal;
			}
		}
		return null;
	}
}
