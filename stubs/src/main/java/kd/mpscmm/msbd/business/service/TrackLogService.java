// Replacement for the supply-chain base module's trace log of a service call (kd.mpscmm.msbd): what a service was
// called with, what it answered and what it noted on the way, written to the log of the calling class.
package kd.mpscmm.msbd.business.service;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class TrackLogService {

	private final Log log;
	private final String app;

	public TrackLogService(Class<?> caller, String app) {
		this.log = LogFactory.getLog(caller);
		this.app = app;
	}

	/** The parameters the service was called with. */
	public void startInfo(Object parameters) {
		log.info("[" + app + "] start: " + parameters);
	}

	/** What the service answered. */
	public void endInfo(Object result) {
		log.info("[" + app + "] end: " + result);
	}

	public void info(Object message) {
		log.info("[" + app + "] " + message);
	}

	public void warn(Object message) {
		log.warn("[" + app + "] " + message);
	}
}
