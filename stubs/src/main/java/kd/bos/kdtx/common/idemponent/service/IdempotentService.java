// Stand-in for the host platform's idempotent transaction service (kd.bos): one whose calls the host runs once for
// each idempotence key.
package kd.bos.kdtx.common.idemponent.service;

import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;

public interface IdempotentService {

	IdempotentProperties getIdempotentProperties(Object invokeParam, Object invokeResult);
}
