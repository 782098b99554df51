// Stand-in for the host platform's call of an extension plug-in (kd.bos).
package kd.bos.extplugin;

@FunctionalInterface
public interface PluginCall<T, R> {

	R call(T plugin);
}
