// Stand-in for the host platform's parameter of a list to show (kd.bos), also the lookup (F7) list of a reference
// field: the bill form it lists and its filters.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {

	private String billFormId;
	private final ListFilterParameter listFilterParameter = new ListFilterParameter();
	private List<Long> useOrgIds;

	public String getBillFormId() {
		return billFormId;
	}

	public void setBillFormId(String billFormId) {
		this.billFormId = billFormId;
	}

	public ListFilterParameter getListFilterParameter() {
		return listFilterParameter;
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
}
