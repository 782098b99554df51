// Stand-in for the host platform's extension point proxy (kd.bos): the plug-ins that the app registry lists for a
// scenario (extpoint.<scenario>=<classes>) replace the default one; with none listed, the default is called, where
// there is one.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.host.Registry;

public class PluginProxy<T> {

	private final List<T> plugins = new ArrayList<>();

	private PluginProxy() {
	}

	public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String scenario) {
		return create(defaultPlugin, type, scenario, null);
	}

	public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String scenario, PluginFilter filter) {
		PluginProxy<T> proxy = new PluginProxy<>();
		for (String className : Registry.list("extpoint." + scenario)) {
			T plugin = type.cast(Registry.create(className));
			if (filter == null || filter.accept(plugin)) {
				proxy.plugins.add(plugin);
			}
		}
		if (proxy.plugins.isEmpty() && defaultPlugin != null) {
			proxy.plugins.add(defaultPlugin);
		}
		return proxy;
	}

	/** Calls each plug-in; the results in the plug-ins' order. */
	public <R> List<R> callReplace(PluginCall<T, R> call) {
		List<R> results = new ArrayList<>();
		for (T plugin : plugins) {
			results.add(call.call(plugin));
		}
		return results;
	}
}
