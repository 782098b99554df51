// Stand-in for the host platform's application parameter key (kd.bos): which app's parameters, for which organisation.
package kd.bos.entity.param;

public class AppParam {

	private final String appId;
	private final Long orgId;

	/** The stand-in keeps one set of parameters per app and organisation: view type and account book are not kept. */
	public AppParam(String appId, String viewType, Long orgId, Long actBookId) {
		this.appId = appId;
		this.orgId = orgId;
	}

	public String getAppId() {
		return appId;
	}

	public Long getOrgId() {
		return orgId;
	}
}
