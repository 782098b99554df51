// Stand-in for the host platform's close callback (kd.bos): the plug-in whose closedCallBack hears of the closing of
// a form it showed, under an action id.
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

public class CloseCallBack {

	private final IFormPlugin plugin;
	private final String pluginClassName;
	private final String actionId;

	public CloseCallBack(IFormPlugin plugin, String actionId) {
		this.plugin = plugin;
		this.pluginClassName = plugin.getClass().getName();
		this.actionId = actionId;
	}

	/** A callback bound by the plug-in's class name: the showing view's plug-in of that class hears of it. */
	public CloseCallBack(String pluginClassName, String actionId) {
		this.plugin = null;
		this.pluginClassName = pluginClassName;
		this.actionId = actionId;
	}

	public IFormPlugin getPlugin() {
		return plugin;
	}

	public String getPluginClassName() {
		return pluginClassName;
	}

	public String getActionId() {
		return actionId;
	}
}
