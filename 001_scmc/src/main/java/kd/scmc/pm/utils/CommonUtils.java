package kd.scmc.pm.utils;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;

/**
 * 通用工具: checks shared by the purchase plug-ins.
 */
public class CommonUtils {

	/**
	 * Whether the value holds nothing: null, blank text, or an empty collection, map or array.
	 */
	public static boolean isNull(Object value) {
		if (value == null) {
			return true;
		} else if (value instanceof String) {
			return ((String) value).isBlank();
		} else if (value instanceof Collection) {
			return ((Collection<?>) value).isEmpty();
		} else if (value instanceof Map) {
			return ((Map<?, ?>) value).isEmpty();
		} else if (value.getClass().isArray()) {
			return Array.getLength(value) == 0;
		}
		return false;
	}

	/**
	 * Whether a field change really changed the value: not when both values are null, equal, references to the same
	 * record or numbers of the same value (1.0 and 1.00).
	 */
	public static boolean isRealChanged(ChangeData changeData) {
		Object oldValue = changeData.getOldValue();
		Object newValue = changeData.getNewValue();
		if (oldValue == null || newValue == null) {
			return oldValue != newValue;
		} else if (oldValue instanceof DynamicObject && newValue instanceof DynamicObject) {
			return !((DynamicObject) oldValue).getPkValue().equals(((DynamicObject) newValue).getPkValue());
		} else if (oldValue instanceof BigDecimal && newValue instanceof BigDecimal) {
			return ((BigDecimal) oldValue).compareTo((BigDecimal) newValue) != 0;
		}
		return !oldValue.equals(newValue);
	}
}
