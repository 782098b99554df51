package kd.scmc.pm.common.om.utils;

import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 制造追溯: the forms that show the bills an order traces to; one bill opened, or the list of several.
 */
public class ManuFactureTraceUtils {

	private ManuFactureTraceUtils() {
	}

	/** The form of one stored bill of the entity. */
	public static BillShowParameter createBillShowParam(String formId, Object pk) {
		BillShowParameter parameter = new BillShowParameter();
		parameter.setFormId(formId);
		parameter.setPkId(pk);
		return parameter;
	}

	/** The list of the entity's bills that pass the filters. */
	public static ListShowParameter createShowParam(String formId, List<QFilter> filters) {
		ListShowParameter parameter = ShowFormHelper.createShowListForm(formId, false);
		parameter.getListFilterParameter().setQFilters(filters);
		return parameter;
	}
}
