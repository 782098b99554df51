// Stand-in for the host platform's service dispatcher (kd.bos): calls, by reflection, the method of the service that
// the app registry names for the cloud and app (service.<cloud>.<app>.<service>=<class>); a service of another app
// is a small working replacement in stubs/.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.host.Registry;

public class DispatchServiceHelper {

	private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

	public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
			Object... params) {
		String key = "service." + cloudId + "." + appId + "." + serviceName;
		String className = Registry.get(key);
		if (className == null) {
			throw new IllegalStateException("No service is registered as " + key);
		}
		Object service = SERVICES.computeIfAbsent(className, Registry::create);
		Object[] args = params == null ? new Object[0] : params;
		for (Method method : service.getClass().getMethods()) {
			if (method.getName().equals(methodName) && accepts(method, args)) {
				try {
					return method.invoke(service, args);
				} catch (InvocationTargetException e) {
					Throwable cause = e.getCause();
					throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		throw new IllegalStateException("The service " + className + " has no method " + methodName);
	}

	private static boolean accepts(Method method, Object[] args) {
		Class<?>[] types = method.getParameterTypes();
		if (types.length != args.length) {
			return false;
		}
		for (int i = 0; i < types.length; i++) {
			if (args[i] != null && !wrap(types[i]).isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}

	private static Class<?> wrap(Class<?> type) {
		if (!type.isPrimitive()) {
			return type;
		}
		if (type == int.class) {
			return Integer.class;
		} else if (type == long.class) {
			return Long.class;
		} else if (type == boolean.class) {
			return Boolean.class;
		}
		return Object.class;
	}
}
