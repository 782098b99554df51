// Stand-in for the host platform's client proxy service of a view (kd.bos).
package kd.bos.form;

public interface IClientViewProxy {

	void invokeControlMethod(String key, String methodName, Object... args);
}
