// Stand-in for the host platform's app metadata (kd.bos): an app's cloud, from the app registry (cloud.<app id>, cloudnum.<app id>).
package kd.bos.entity;

import kd.bos.host.Registry;

public class AppMetadataCache {

	public static AppInfo getAppInfo(String appId) {
		return new AppInfo(appId, Registry.get("cloud." + appId), Registry.get("cloudnum." + appId));
	}
}
