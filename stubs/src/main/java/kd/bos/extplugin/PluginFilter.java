// Stand-in for the host platform's extension plug-in filter (kd.bos): which of a scenario's plug-ins to call.
package kd.bos.extplugin;

public interface PluginFilter {

	boolean accept(Object plugin);
}
