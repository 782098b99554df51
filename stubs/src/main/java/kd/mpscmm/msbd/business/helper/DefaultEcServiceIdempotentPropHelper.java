// Replacement for the supply-chain base module's idempotence helper of transaction services (kd.mpscmm.msbd): a
// service call's idempotence key is the service and its parameter, written as JSON with the keys of its maps sorted,
// so that the same call comes to the same key.
package kd.mpscmm.msbd.business.helper;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONWriter;

import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;

public class DefaultEcServiceIdempotentPropHelper {

	public static IdempotentProperties generate(String serviceName, Object invokeParam) {
		return new IdempotentProperties(
				serviceName + ":" + JSON.toJSONString(invokeParam, JSONWriter.Feature.MapSortField));
	}
}
