// Stand-in for the host platform's log (kd.bos).
package kd.bos.logging;

public interface Log {

	void info(String message);

	/** A message whose {} take the arguments in turn. */
	default void info(String format, Object... args) {
		String message = format;
		for (Object arg : args) {
			message = message.replaceFirst("\\{\\}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
		}
		info(message);
	}

	void warn(String message);

	void error(String message);

	void error(String message, Throwable cause);

	void error(Throwable cause);

	boolean isInfoEnabled();
}
