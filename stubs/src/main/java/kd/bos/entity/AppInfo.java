// Stand-in for the host platform's app description (kd.bos): an app and the business cloud it belongs to, by id and
// by number.
package kd.bos.entity;

public class AppInfo {

	private final String id;
	private final String cloudId;
	private final String cloudNum;

	public AppInfo(String id, String cloudId, String cloudNum) {
		this.id = id;
		this.cloudId = cloudId;
		this.cloudNum = cloudNum;
	}

	public String getId() {
		return id;
	}

	public String getCloudId() {
		return cloudId;
	}

	public String getCloudNum() {
		return cloudNum;
	}
}
