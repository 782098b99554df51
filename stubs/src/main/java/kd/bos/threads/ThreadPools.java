// Stand-in for the host platform's thread pools (kd.bos): a task run once on a thread of its own.
package kd.bos.threads;

public final class ThreadPools {

	private ThreadPools() {
	}

	public static Thread executeOnce(String name, Runnable task) {
		Thread thread = new Thread(task, name);
		thread.start();
		return thread;
	}
}
