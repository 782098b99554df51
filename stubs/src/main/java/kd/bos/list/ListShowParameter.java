// Stand-in for the host platform's parameter of a list to show (kd.bos), also the lookup (F7) list of a reference
// field: the bill form it lists, its filters and the organisation it is used in.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {

	private String billFormId;
	private ListFilterParameter listFilterParameter = new ListFilterParameter();
	private Long useOrgId;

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

	public Long getUseOrgId() {
		return useOrgId;
	}

	public void setUseOrgId(Long useOrgId) {
		this.useOrgId = useOrgId;
	}
}
