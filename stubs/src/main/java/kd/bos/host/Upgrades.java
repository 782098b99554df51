// Part of the host platform stand-in (kd.bos): runs an upgrade step that the app registry names
// (upgrade.<step>=<class>), as the host's upgrade does for a version: the step's work before the version's SQL and
// its work after it (the stand-in has no SQL of its own to run between them). Work that the step hands to a thread of
// its own (ThreadPools, named after the step's class) is waited for.
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;

import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public final class Upgrades {

	private Upgrades() {
	}

	/** The results of the work before and after the SQL; null where the step gives none. */
	public static List<UpgradeResult> run(String step, String ver, String iteration, String dbKey,
			String sqlFileName) {
		String className = Registry.get("upgrade." + step);
		if (className == null) {
			throw new IllegalStateException("No upgrade step is registered as " + step);
		}
		IUpgradeService service = Registry.create(className);
		List<UpgradeResult> results = new ArrayList<>(2);
		results.add(service.beforeExecuteSqlWithResult(ver, iteration, dbKey, sqlFileName));
		awaitThreads(className);
		results.add(service.afterExecuteSqlWithResult(ver, iteration, dbKey, sqlFileName));
		awaitThreads(className);
		return results;
	}

	private static void awaitThreads(String name) {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (name.equals(thread.getName()) && thread != Thread.currentThread()) {
				try {
					thread.join();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}
}
