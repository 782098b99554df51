// Stand-in for the host platform's organisation relation query (kd.bos): an organisation, the views (business
// functions, such as "02" purchase or "05" inventory) at the two ends of its relations, and which end to give back:
// "toorg" for the organisations it entrusts, "fromorg" for those that entrust it.
package kd.bos.org.model;

public class OrgRelationParam {

	private Long orgId;
	private String fromViewType;
	private String toViewType;
	private String directViewType;

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getFromViewType() {
		return fromViewType;
	}

	public void setFromViewType(String fromViewType) {
		this.fromViewType = fromViewType;
	}

	public String getToViewType() {
		return toViewType;
	}

	public void setToViewType(String toViewType) {
		this.toViewType = toViewType;
	}

	public String getDirectViewType() {
		return directViewType;
	}

	public void setDirectViewType(String directViewType) {
		this.directViewType = directViewType;
	}
}
