// Stand-in for the host platform's code rules (kd.bos): a bill's number, plainly generated: the entity's number and
// a sequence of the entity, "pm_sourcelist-000001".
package kd.bos.servicehelper.coderule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {

	private static final Map<String, AtomicLong> SEQUENCES = new ConcurrentHashMap<>();

	/** The next number of the entity's bills, for the bill of the organisation. */
	public static String getNumber(String entityNumber, DynamicObject bill, String orgId) {
		long next = SEQUENCES.computeIfAbsent(entityNumber, entity -> new AtomicLong()).incrementAndGet();
		return String.format("%s-%06d", entityNumber, next);
	}

	/** A number for each of the bills, in their order. */
	public static List<String> getNumbers(String entityNumber, List<DynamicObject> bills) {
		List<String> numbers = new ArrayList<>(bills.size());
		for (DynamicObject bill : bills) {
			numbers.add(getNumber(entityNumber, bill, null));
		}
		return numbers;
	}
}
