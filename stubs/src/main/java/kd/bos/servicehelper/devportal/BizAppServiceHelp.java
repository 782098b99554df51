// Stand-in for the host platform's app service (kd.bos): a deployed app's id by its number, from the app registry
// (appid.<number>); null for an app that is not deployed.
package kd.bos.servicehelper.devportal;

import kd.bos.host.Registry;

public class BizAppServiceHelp {

	public static String getAppIdByAppNumber(String number) {
		return Registry.get("appid." + number);
	}
}
