// Replacement for the supply-chain base module's partition utility (kd.mpscmm.msbd): a list cut into parts of a
// size, the last holding what is left.
package kd.mpscmm.msbd.common.utils;

import java.util.ArrayList;
import java.util.List;

public class PartitionUtils {

	public static <T> List<List<T>> partition(List<T> list, int size) {
		List<List<T>> parts = new ArrayList<>();
		for (int from = 0; from < list.size(); from += size) {
			parts.add(new ArrayList<>(list.subList(from, Math.min(from + size, list.size()))));
		}
		return parts;
	}
}
