package kd.scmc.pm.mservice.helper;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.kdtx.common.invoke.CommonDtxResponse;
import kd.bos.kdtx.common.invoke.DtxResponse;

/**
 * 服务参数处理: what the write-back services do with their parameters and answers: whether a value is given, amounts
 * read as zero where none is, the answer of a service (success and message) as a map or as the answer of a
 * distributed transaction, and values written as JSON for the log.
 */
public class DealServiceParamHelper {

	private static final String SUCCESS = "success";
	private static final String MESSAGE = "message";

	/** Whether the value is missing: null, blank text, or an empty collection or map. */
	public static boolean isNullValue(Object value) {
		return value == null || value instanceof String && ((String) value).isBlank()
				|| value instanceof Collection && ((Collection<?>) value).isEmpty()
				|| value instanceof Map && ((Map<?, ?>) value).isEmpty();
	}

	/** The amount, zero where none is given. */
	public static BigDecimal getNotNullBigDecimal(Object value) {
		if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
	}

	public static Map<String, Object> buildResult(Boolean success, String message) {
		Map<String, Object> result = new HashMap<>(4);
		result.put(SUCCESS, success);
		result.put(MESSAGE, message);
		return result;
	}

	public static DtxResponse buildDtxResult(Boolean success, String message) {
		CommonDtxResponse response = new CommonDtxResponse();
		response.put(SUCCESS, success);
		response.put(MESSAGE, message);
		return response;
	}

	/** The value as JSON. */
	public static String serialization(Object value) {
		return SerializationUtils.toJsonString(value);
	}
}
