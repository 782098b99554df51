// Stand-in for the host platform's log (kd.bos).
package kd.bos.logging;

public interface Log {

	void info(String message);

	void warn(String message);

	void error(String message);

	void error(String message, Throwable cause);

	void error(Throwable cause);

	boolean isInfoEnabled();
}
