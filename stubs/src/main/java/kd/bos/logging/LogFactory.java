// Stand-in for the host platform's log factory (kd.bos): logs through java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

	public static Log getLog(Class<?> type) {
		Logger logger = Logger.getLogger(type.getName());
		return new Log() {
			@Override
			public void info(String message) {
				logger.info(message);
			}

			@Override
			public void warn(String message) {
				logger.warning(message);
			}

			@Override
			public void error(String message) {
				logger.severe(message);
			}

			@Override
			public void error(String message, Throwable cause) {
				logger.log(Level.SEVERE, message, cause);
			}

			@Override
			public void error(Throwable cause) {
				logger.log(Level.SEVERE, cause.getMessage(), cause);
			}

			@Override
			public boolean isInfoEnabled() {
				return logger.isLoggable(Level.INFO);
			}
		};
	}
}
