// Stand-in for the host platform's query filter (kd.bos): a property path compared with a value, joined with others
// by "and"; the store evaluates it on each record. A reference property compares by its id.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

	private final String property;
	private final String cp;
	private final Object value;
	private final List<QFilter> ands = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp;
		this.value = value;
	}

	public QFilter and(QFilter filter) {
		ands.add(filter);
		return this;
	}

	/** Whether the record passes this filter and all that are joined to it. */
	public boolean test(DynamicObject record) {
		if (!"=".equals(cp)) {
			throw new UnsupportedOperationException("QFilter compare: " + cp);
		}
		if (!same(valueOf(record, property), value)) {
			return false;
		}
		return ands.stream().allMatch(filter -> filter.test(record));
	}

	private static Object valueOf(DynamicObject record, String path) {
		Object current = record;
		for (String name : path.split("\\.")) {
			if (!(current instanceof DynamicObject)) {
				return null;
			}
			current = ((DynamicObject) current).get(name);
		}
		return current instanceof DynamicObject ? ((DynamicObject) current).getPkValue() : current;
	}

	private static boolean same(Object left, Object right) {
		if (left instanceof Number && right instanceof Number) {
			return new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString())) == 0;
		}
		return Objects.equals(left, right);
	}
}
