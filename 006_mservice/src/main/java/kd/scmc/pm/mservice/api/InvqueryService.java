package kd.scmc.pm.mservice.api;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

/**
 * 库存查询服务: what the customer plug-ins of the inventory query extension point add to an inventory query opened
 * from a purchase bill's entry row.
 */
public interface InvqueryService {

	QFilter getExpandFilter(IFormView view, String entrykey, int row, String operatekey);

	List<Map<String, String>> getExpandUpdateFields(IFormView view, String entrykey, int row, String operatekey);

	void beforeCreateRow(IFormView view, String entrykey, int chooseRow, int currentRow, String operatekey);

	void afterReturnRow(IFormView view, String entrykey, int chooseRow, int currentRow, String operatekey);

	JSONObject dealReturnData(IFormView view, JSONObject returnData);
}
