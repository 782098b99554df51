// Stand-in for the host platform's distributed lock (kd.bos): a lock by its key, held in-process; the same key is the
// same lock for every thread, and a thread may take a lock it holds again.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class DLock {

	private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

	private final ReentrantLock lock;

	private DLock(String key) {
		this.lock = LOCKS.computeIfAbsent(key, name -> new ReentrantLock());
	}

	public static DLock create(String key) {
		return new DLock(key);
	}

	/** Takes the lock, waiting at most the milliseconds given; whether it was taken. */
	public boolean tryLock(long timeoutMillis) {
		try {
			return lock.tryLock(timeoutMillis, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}

	/** Gives the lock back, where this thread holds it. */
	public void unlock() {
		if (lock.isHeldByCurrentThread()) {
			lock.unlock();
		}
	}
}
