// Stand-in for the host platform's query filter (kd.bos): a property path compared with a value or with another
// property path, or an expression (QFilter.of), joined with others by "and" and "or" from left to right, each joined
// filter taken whole. The query host evaluates it on each row of a record (a record and, where the filter names entry
// fields, one entry row). A value not set compares with a number as zero, as the host's database holds zero for an
// empty number or reference.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;

import kd.bos.host.Expr;

public class QFilter {

	private final String property;
	private final String cp;
	private final Object value;
	private final boolean valueIsField;
	private final Expr.Node expression;
	private final List<Object[]> joined = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this(property, cp, value, false);
	}

	/** With valueIsField, the value is the path of the property to compare with. */
	public QFilter(String property, String cp, Object value, boolean valueIsField) {
		this.property = property;
		this.cp = cp.trim().toLowerCase(Locale.ROOT);
		this.value = value;
		this.valueIsField = valueIsField;
		this.expression = null;
	}

	private QFilter(Expr.Node expression) {
		this.property = null;
		this.cp = null;
		this.value = null;
		this.valueIsField = false;
		this.expression = expression;
	}

	/** A filter written as an expression, with "?" for each parameter. */
	public static QFilter of(String expression, Object... params) {
		return new QFilter(Expr.parse(expression, params));
	}

	public static QFilter isNull(String property) {
		return new QFilter(property, QCP.is_null, null);
	}

	public static QFilter isNotNull(String property) {
		return new QFilter(property, QCP.is_notnull, null);
	}

	/** The filter as the array the services take. */
	public QFilter[] toArray() {
		return new QFilter[] { this };
	}

	public QFilter and(QFilter filter) {
		joined.add(new Object[] { "and", filter });
		return this;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	public QFilter or(QFilter filter) {
		joined.add(new Object[] { "or", filter });
		return this;
	}

	public QFilter or(String property, String cp, Object value) {
		return or(new QFilter(property, cp, value));
	}

	public String getProperty() {
		return property;
	}

	public String getCP() {
		return cp;
	}

	public Object getValue() {
		return value;
	}

	/** Adds the property paths this filter and those joined to it read. */
	public void properties(Set<String> paths) {
		if (expression != null) {
			expression.fields(paths);
		} else {
			paths.add(property);
			if (valueIsField) {
				paths.add((String) value);
			}
		}
		joined.forEach(join -> ((QFilter) join[1]).properties(paths));
	}

	/** Whether a row passes: the fields reads a property path of the row. */
	public boolean test(Function<String, Object> fields) {
		boolean passes = expression != null ? Expr.isTrue(expression.eval(fields))
				: compare(fields.apply(property), valueIsField ? fields.apply((String) value) : value);
		for (Object[] join : joined) {
			QFilter filter = (QFilter) join[1];
			passes = "and".equals(join[0]) ? passes && filter.test(fields) : passes || filter.test(fields);
		}
		return passes;
	}

	private boolean compare(Object actual, Object value) {
		if (actual == null && value instanceof Number) {
			actual = 0L;
		}
		switch (cp) {
		case "is null":
			return actual == null || "".equals(actual);
		case "is not null":
			return actual != null && !"".equals(actual);
		case "in":
			return actual != null && contains(actual, value);
		case "not in":
			return actual != null && !contains(actual, value);
		case "like":
			return actual != null && value != null && Expr.like(actual.toString(), value.toString());
		case "not like":
			return actual != null && value != null && !Expr.like(actual.toString(), value.toString());
		default:
			if (value == null && ("=".equals(cp) || "!=".equals(cp) || "<>".equals(cp))) {
				// the host's query writes a comparison with null as "is null" or "is not null"
				return (actual == null || "".equals(actual)) == "=".equals(cp);
			}
			return Expr.compare(cp, actual, value instanceof QFilter ? null : kd.bos.host.Values.plain(value));
		}
	}

	private boolean contains(Object actual, Object value) {
		Iterable<?> values;
		if (value instanceof Iterable) {
			values = (Iterable<?>) value;
		} else if (value instanceof Object[]) {
			values = Arrays.asList((Object[]) value);
		} else if (value instanceof long[]) {
			values = Arrays.stream((long[]) value).boxed().toList();
		} else {
			values = java.util.Collections.singletonList(value);
		}
		for (Object candidate : values) {
			if (kd.bos.host.Values.equal(actual, candidate)) {
				return true;
			}
		}
		return false;
	}
}
