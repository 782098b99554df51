// Stand-in for the host platform's organisation views (kd.bos): the view type of an organisation's function.
package kd.bos.servicehelper.org.model;

public enum OrgViewTypeEnum {

	IS_PURCHASE("02");

	private final String viewType;

	OrgViewTypeEnum(String viewType) {
		this.viewType = viewType;
	}

	public String getViewType() {
		return viewType;
	}
}
