// Stand-in for the host platform's transactions (kd.bos): a handle over the in-memory store. required joins the
// transaction the thread has open, requiresNew opens its own; a transaction marked for rollback puts the store back
// as it was when it opened, once its handle closes. The SQL stand-in (DB) runs each statement on its own.
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

public final class TX {

	private static final ThreadLocal<Deque<TXHandle>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

	private TX() {
	}

	public static TXHandle required(String name) {
		TXHandle outer = OPEN.get().peek();
		return open(outer == null ? null : outer.owner());
	}

	public static TXHandle requiresNew(String name) {
		return open(null);
	}

	private static TXHandle open(TXHandle owner) {
		TXHandle handle = new TXHandle(owner);
		OPEN.get().push(handle);
		return handle;
	}

	static void closed(TXHandle handle) {
		OPEN.get().remove(handle);
	}
}
