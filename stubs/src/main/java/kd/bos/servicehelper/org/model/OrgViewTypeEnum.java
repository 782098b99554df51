// Stand-in for the host platform's organisation views (kd.bos): the view types by their numbers.
package kd.bos.servicehelper.org.model;

public enum OrgViewTypeEnum {

	IS_SALE("01"), IS_PURCHASE("02"), IS_INVENTORY("05");

	private final String viewType;

	OrgViewTypeEnum(String viewType) {
		this.viewType = viewType;
	}

	public String getViewType() {
		return viewType;
	}
}
