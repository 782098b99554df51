// Stand-in for the host platform's serialization utilities of its login module (kd.bos): values to and from JSON
// text, as kd.bos.dataentity.serialization.SerializationUtils gives them.
package kd.bos.login.actions;

public final class SerializationUtils {

	private SerializationUtils() {
	}

	public static String toJsonString(Object value) {
		return kd.bos.dataentity.serialization.SerializationUtils.toJsonString(value);
	}

	public static <T> T fromJsonString(String text, Class<T> type) {
		return kd.bos.dataentity.serialization.SerializationUtils.fromJsonString(text, type);
	}
}
