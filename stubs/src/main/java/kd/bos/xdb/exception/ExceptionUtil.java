// Stand-in for the host platform's exception utility (kd.bos).
package kd.bos.xdb.exception;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtil {

	/** The exception's stack trace as text. */
	public static String getStackTrace(Throwable throwable) {
		StringWriter text = new StringWriter();
		throwable.printStackTrace(new PrintWriter(text));
		return text.toString();
	}
}
