// Stand-in for the host platform's parameter of a list to show (kd.bos), also the lookup (F7) list of a reference
// field: the bill form it lists and its filters.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {

	private String billFormId;
	private final ListFilterParameter listFilterParameter = new ListFilterParameter();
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

	/** Whether the lookup lists only approved records. */
	public boolean isShowApproved() {
		return showApproved;
	}

	public void setShowApproved(boolean showApproved) {
		this.showApproved = showApproved;
	}
}
