// Stand-in for the host platform's confirmation callback (kd.bos): the plug-in whose confirmCallBack hears the answer,
// under a callback id; without one, every plug-in of the view hears it.
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

public class ConfirmCallBackListener {

	private final String callBackId;
	private final IFormPlugin plugin;
	private final String pluginClassName;

	public ConfirmCallBackListener(String callBackId, IFormPlugin plugin) {
		this.callBackId = callBackId;
		this.plugin = plugin;
		this.pluginClassName = plugin == null ? null : plugin.getClass().getName();
	}

	public ConfirmCallBackListener(String callBackId) {
		this(callBackId, (IFormPlugin) null);
	}

	/** A listener bound by the plug-in's class name: the view's plug-in of that class hears the answer. */
	public ConfirmCallBackListener(String callBackId, String pluginClassName) {
		this.callBackId = callBackId;
		this.plugin = null;
		this.pluginClassName = pluginClassName;
	}

	public String getCallBackId() {
		return callBackId;
	}

	public IFormPlugin getPlugin() {
		return plugin;
	}

	public String getPluginClassName() {
		return pluginClassName;
	}
}
