// Stand-in for the host platform's parameter of a list to show (kd.bos), also the lookup (F7) list of a reference
// field: the bill form it lists, its filters and the organisation it is used in.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {

	private String billFormId;
	private ListFilterParameter listFilterParameter = new ListFilterParameter();
	private List<Long> useOrgIds;
	private boolean showApproved = true;

	public String getBillFormId() {
		return billFormId;
	}

	public void setBillFormId(String billFormId) {
		this.billFormId = billFormId;
	}

	public ListFilterParameter getListFilterParameter() {
		return listFilterParameter;
	}

	public void setListFilterParameter(ListFilterParameter listFilterParameter) {
		this.listFilterParameter = listFilterParameter;
	}

	/** The organisation whose records the list shows, the first of its main organisations; null where none was given. */
	public Long getUseOrgId() {
		return useOrgIds == null || useOrgIds.isEmpty() ? null : useOrgIds.get(0);
	}

	/** The organisation whose records the list shows: its main organisation. */
	public void setUseOrgId(Long useOrgId) {
		this.useOrgIds = List.of(useOrgId);
	}

	/** The organisations whose records the list shows: its main organisations. */
	public void setUseOrgIds(List<Long> useOrgIds) {
		this.useOrgIds = new ArrayList<>(useOrgIds);
	}

	/** The main organisations the list was opened with; null where none were given. */
	public List<Long> getUseOrgIds() {
		return useOrgIds;
	}

	/** Whether the lookup lists only approved records. */
	public boolean isShowApproved() {
		return showApproved;
	}

	public void setShowApproved(boolean showApproved) {
		this.showApproved = showApproved;
	}
}
