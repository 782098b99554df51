// Stand-in for the host platform's app description (kd.bos): an app and the business cloud it belongs to.
package kd.bos.entity;

public class AppInfo {

	private final String id;
	private final String cloudId;

	public AppInfo(String id, String cloudId) {
		this.id = id;
		this.cloudId = cloudId;
	}

	public String getId() {
		return id;
	}

	public String getCloudId() {
		return cloudId;
	}
}
