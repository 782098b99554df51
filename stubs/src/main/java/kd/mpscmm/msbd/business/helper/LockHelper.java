// Replacement for the supply-chain base module's lock helper (kd.mpscmm.msbd): distributed locks of keys, taken and
// given back together.
package kd.mpscmm.msbd.business.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dlock.DLock;

public class LockHelper {

	/**
	 * A lock of each key; sorted, in the order of their keys, so that callers locking the same keys never wait on
	 * each other.
	 */
	public static List<DLock> createDLocks(Collection<String> keys, boolean sorted) {
		List<String> ordered = new ArrayList<>(keys);
		if (sorted) {
			ordered.sort(null);
		}
		List<DLock> locks = new ArrayList<>(ordered.size());
		for (String key : ordered) {
			locks.add(DLock.create(key));
		}
		return locks;
	}

	/** Takes the locks in turn, each waiting at most the milliseconds given; whether all were taken. */
	public static boolean tryDLocks(List<DLock> locks, long timeoutMillis) {
		for (DLock lock : locks) {
			if (!lock.tryLock(timeoutMillis)) {
				return false;
			}
		}
		return true;
	}

	/** Gives back the locks taken. */
	public static void unDLocks(List<DLock> locks) {
		for (DLock lock : locks) {
			lock.unlock();
		}
	}
}
