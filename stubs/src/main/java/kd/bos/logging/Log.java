// Stand-in for the host platform's log (kd.bos).
package kd.bos.logging;

public interface Log {

	void info(String message);

	void warn(String message);

	void error(String message);

	void error(String message, Throwable cause);

	void error(Throwable cause);

	boolean isInfoEnabled();

	/** The message with each "{}" replaced by the next argument; arguments left over follow it. */
	default void info(String format, Object... args) {
		info(format(format, args));
	}

	default void error(String format, Object... args) {
		error(format(format, args));
	}

	default boolean isWarnEnabled() {
		return isInfoEnabled();
	}

	private static String format(String format, Object... args) {
		StringBuilder message = new StringBuilder(format);
		for (Object arg : args) {
			int at = message.indexOf("{}");
			if (at < 0) {
				message.append(' ').append(arg);
			} else {
				message.replace(at, at + 2, String.valueOf(arg));
			}
		}
		return message.toString();
	}
}
