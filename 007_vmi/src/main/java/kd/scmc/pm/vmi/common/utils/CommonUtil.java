package kd.scmc.pm.vmi.common.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * VMI通用工具: splits lists and maps into batches of a given size.
 */
public class CommonUtil {

	/** The list in consecutive parts of at most the size, in order. */
	public static <T> List<List<T>> partition(List<T> list, int size) {
		List<List<T>> parts = new ArrayList<>();
		for (int i = 0; i < list.size(); i += size) {
			parts.add(new ArrayList<>(list.subList(i, Math.min(i + size, list.size()))));
		}
		return parts;
	}

	/** The map's entries in consecutive maps of at most the size, in its order. */
	public static <K, V> List<Map<K, V>> partition(Map<K, V> map, int size) {
		List<Map<K, V>> parts = new ArrayList<>();
		Map<K, V> part = new LinkedHashMap<>();
		for (Map.Entry<K, V> entry : map.entrySet()) {
			part.put(entry.getKey(), entry.getValue());
			if (part.size() == size) {
				parts.add(part);
				part = new LinkedHashMap<>();
			}
		}
		if (!part.isEmpty()) {
			parts.add(part);
		}
		return parts;
	}
}
