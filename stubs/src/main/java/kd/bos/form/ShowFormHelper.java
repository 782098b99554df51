// Stand-in for the host platform's helper that makes the parameters of forms to show (kd.bos).
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

	/** The parameter of the bill form's list: a lookup list (bos_listf7) or a plain list (bos_list). */
	public static ListShowParameter createShowListForm(String billFormId, boolean isLookUp) {
		ListShowParameter parameter = new ListShowParameter();
		parameter.setFormId(isLookUp ? "bos_listf7" : "bos_list");
		parameter.setBillFormId(billFormId);
		return parameter;
	}
}
