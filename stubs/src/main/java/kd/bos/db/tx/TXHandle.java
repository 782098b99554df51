// Stand-in for the host platform's transaction handle (kd.bos): see TX.
package kd.bos.db.tx;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;

public class TXHandle implements AutoCloseable {

	/** The handle of the transaction this one takes part in; itself where it opened the transaction. */
	private final TXHandle owner;
	private final Map<String, Map<Object, DynamicObject>> snapshot;
	private boolean rollback;

	TXHandle(TXHandle owner) {
		this.owner = owner == null ? this : owner;
		this.snapshot = owner == null ? DataStore.snapshot() : null;
	}

	TXHandle owner() {
		return owner;
	}

	/** Marks the transaction for rollback. */
	public void markRollback() {
		owner.rollback = true;
	}

	@Override
	public void close() {
		TX.closed(this);
		if (owner == this && rollback) {
			DataStore.restore(snapshot);
		}
	}

	/** Ends the transaction's work as done: the store keeps it, as it does once the handle closes unmarked. */
	public void commit() {
	}
}
