/*
 * Passes each inventory-query extension point to the plugins registered for IInvQueryExpand under
 * the "SCMC_IM_INVQUERY_FILTERANDRETURN" key. Every public method builds a proxy, calls the
 * matching plugin method through callReplace, and passes back what the plugins left in the shared
 * objects.
 */
package kd.scmc.pm.mservice.invquery;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.extplugin.PluginProxy;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.scmc.pm.mservice.api.InvqueryService;
import kd.sdk.scmc.im.extpoint.IInvQueryExpand;

public class InvqueryServiceImpl implements InvqueryService {

	/**
	 * 返回查询库存插件代理对象
	 * 
	 * @return PluginProxy<IInvQueryExpand> IInvQueryExpand插件代理对象
	 */
	private PluginProxy<IInvQueryExpand> getPluginProxy() {
		// 动态加载插件
		PluginProxy<IInvQueryExpand> pluginProxy = PluginProxy.create(null, IInvQueryExpand.class,
				"SCMC_IM_INVQUERY_FILTERANDRETURN");
		// A new proxy is built on every call; the class holds no state between calls.
		return pluginProxy;
	}

	@Override
	public QFilter getExpandFilter(IFormView view, String entrykey, int row, String operatekey) {
		// 调用接口SPI
		PluginProxy<IInvQueryExpand> pluginProxy = this.getPluginProxy();
		// 存放过滤条件
		Map<String, QFilter> filterMap = new HashMap<>(1);
		// Plugins return the filter by writing it into filterMap under "filter". If none writes
		// it, this method returns null.
		pluginProxy.callReplace(plugin -> {
			// 调用扩展过滤条件插件
			plugin.getExpandFilter(view, entrykey, row, operatekey, filterMap);
			return null;
		});
		// 取出扩展过滤条件
		QFilter expandQFilter = filterMap.get("filter");
		return expandQFilter;
	}

	@Override
	public List<Map<String, String>> getExpandUpdateFields(IFormView view, String entrykey, int row,
			String operatekey) {
		// 调用插件
		PluginProxy<IInvQueryExpand> pluginProxy = this.getPluginProxy();
		// 汇总所有插件rowList
		List<Map<String, String>> allUpdateFields = new ArrayList<>();
		// The lambda appends each list a plugin returns to allUpdateFields, so the result combines
		// the lists of every plugin the proxy invokes.
		pluginProxy.callReplace(plugin -> {
			// 调用扩展字段插件
			List<Map<String, String>> expandUpdateFields = plugin.getExpandUpdateFields(view, entrykey, row, operatekey);
			allUpdateFields.addAll(expandUpdateFields);
			return expandUpdateFields;
		});
		return allUpdateFields;
	}

	@Override
	public void beforeCreateRow(IFormView view, String entrykey, int chooseRow, int currentRow, String operatekey) {
		// 调用插件
		PluginProxy<IInvQueryExpand> pluginProxy = this.getPluginProxy();
		// Create-row and return-row hooks return nothing; plugins act on the view directly.
		pluginProxy.callReplace(plugin -> {
			// 调用创建行之前插件
			plugin.beforeCreateRow(view, entrykey, chooseRow, currentRow, operatekey);
			return null;
		});
	}

	@Override
	public void afterReturnRow(IFormView view, String entrykey, int chooseRow, int currentRow, String operatekey) {
		// 调用插件
		PluginProxy<IInvQueryExpand> pluginProxy = this.getPluginProxy();
		pluginProxy.callReplace(plugin -> {
			// 调用回填之后插件
			plugin.afterReturnRow(view, entrykey, chooseRow, currentRow, operatekey);
			return null;
		});
	}

	@Override
	public JSONObject dealReturnData(IFormView view, JSONObject returnData) {
		// 调用插件
		PluginProxy<IInvQueryExpand> pluginProxy = this.getPluginProxy();
		// Plugins change returnData in place, and the same object is returned.
		pluginProxy.callReplace(plugin -> {
			// 调用返回数据处理插件
			plugin.dealReturnData(view, returnData);
			return null;
		});
		return returnData;
	}

}
