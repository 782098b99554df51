// Stand-in for the inventory query extension point of the platform SDK (kd.sdk): what customer plug-ins of the
// scenario SCMC_IM_INVQUERY_FILTERANDRETURN add to an inventory query opened from a bill's entry row: a filter,
// fields to bring back, work before a row is made and after it is filled, and changes to the data returned.
package kd.sdk.scmc.im.extpoint;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

public interface IInvQueryExpand {

	/** Puts the plug-in's filter under "filter". */
	void getExpandFilter(IFormView view, String entrykey, int row, String operatekey, Map<String, QFilter> filterMap);

	List<Map<String, String>> getExpandUpdateFields(IFormView view, String entrykey, int row, String operatekey);

	void beforeCreateRow(IFormView view, String entrykey, int chooseRow, int currentRow, String operatekey);

	void afterReturnRow(IFormView view, String entrykey, int chooseRow, int currentRow, String operatekey);

	void dealReturnData(IFormView view, JSONObject returnData);
}
