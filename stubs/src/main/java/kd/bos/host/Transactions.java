// Part of the host platform stand-in (kd.bos): runs a distributed-transaction service that the app registry names
// (kdtx.<cloud>.<app>.<service>=<class>), as the transaction coordinator does, in a transaction of its own that an
// exception rolls back. An idempotent service runs once for each of its idempotence keys: a call whose key has run
// gets the answer of that run.
package kd.bos.host;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.kdtx.common.idemponent.service.IdempotentService;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;

public final class Transactions {

	private static final Map<String, DtxResponse> DONE = new ConcurrentHashMap<>();

	private Transactions() {
	}

	public static DtxResponse invoke(String cloudId, String appId, String serviceName, Object param) {
		String key = "kdtx." + cloudId + "." + appId + "." + serviceName;
		String className = Registry.get(key);
		if (className == null) {
			throw new IllegalStateException("No transaction service is registered as " + key);
		}
		BaseECService service = Registry.create(className);
		String idempotentKey = service instanceof IdempotentService
				? ((IdempotentService) service).getIdempotentProperties(param, null).getKey()
				: null;
		if (idempotentKey != null && DONE.containsKey(idempotentKey)) {
			return DONE.get(idempotentKey);
		}
		DtxResponse response;
		try (TXHandle tx = TX.requiresNew(className)) {
			try {
				response = service.doExecute(param, null);
			} catch (RuntimeException e) {
				tx.markRollback();
				throw e;
			}
		}
		if (idempotentKey != null) {
			DONE.put(idempotentKey, response);
		}
		return response;
	}
}
