// Stand-in for the host platform's app metadata service (kd.bos): the metadata of a deployed app (one the app
// registry names, appid.<number>=<id>); null for an app that is not deployed.
package kd.bos.servicehelper.devportal;

import kd.bos.host.Registry;
import kd.bos.metadata.devportal.AppMetadata;

public class AppMetaServiceHelper {

	public static AppMetadata loadAppMetadataById(String appId, boolean withRuntimeInfo) {
		if (appId == null) {
			return null;
		}
		for (String number : Registry.keysUnder("appid.")) {
			if (appId.equals(Registry.get("appid." + number))) {
				return new AppMetadata(appId, number);
			}
		}
		return null;
	}
}
