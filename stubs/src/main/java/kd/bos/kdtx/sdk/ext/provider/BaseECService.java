// Stand-in for the host platform's base of an eventually consistent transaction service (kd.bos): the work the
// service does with its parameter and the answer of the service called before it (see kd.bos.host.Transactions).
package kd.bos.kdtx.sdk.ext.provider;

import kd.bos.kdtx.common.invoke.DtxResponse;

public abstract class BaseECService {

	public abstract DtxResponse doExecute(Object param, Object lastReturn);
}
