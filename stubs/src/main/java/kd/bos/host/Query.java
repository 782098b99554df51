// Part of the host platform stand-in (kd.bos): the queries of the data services over the in-memory store. A query
// gives flat rows of the selected paths ("billentry.material.id", with an alias as "x.y alias" or "x as alias",
// or an expression): one row per entry row where an entry field is selected, filtered or sorted on, and one row
// with empty entry fields where the entry has no rows. A reference property is read from the store as it is now;
// selecting a reference gives its id.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class Query {

	private static final Pattern AS_ALIAS = Pattern.compile("(?is)^(.*\\S)\\s+as\\s+([A-Za-z_][A-Za-z0-9_]*)$");
	private static final Pattern BARE_ALIAS = Pattern.compile("(?s)^(.*\\S)\\s+([A-Za-z_][A-Za-z0-9_]*)$");

	/** The rows of a query: the names of the columns and one value array per row. */
	public static final class Result {
		public final String[] names;
		public final List<Object[]> rows = new ArrayList<>();

		Result(String[] names) {
			this.names = names;
		}
	}

	private Query() {
	}

	public static Result run(String entityName, String selectFields, QFilter[] filters, String orderBys) {
		List<String[]> items = selectItems(selectFields);
		String[] names = items.stream().map(item -> item[1]).toArray(String[]::new);
		List<Expr.Node> columns = new ArrayList<>();
		Set<String> paths = new LinkedHashSet<>();
		for (String[] item : items) {
			Expr.Node column = Expr.parse(item[0]);
			column.fields(paths);
			columns.add(column);
		}
		List<Object[]> sorts = sortKeys(orderBys, paths);
		addPaths(filters, paths);
		Result result = new Result(names);
		List<Object[]> sortable = new ArrayList<>();
		for (DynamicObject record : DataStore.all(entityName)) {
			for (Map<String, DynamicObject> context : contexts(record, paths)) {
				Function<String, Object> fields = path -> value(record, context, path);
				if (passes(filters, fields)) {
					Object[] row = columns.stream().map(column -> column.eval(fields)).toArray();
					Object[] keys = sorts.stream().map(sort -> ((Expr.Node) sort[0]).eval(fields)).toArray();
					sortable.add(new Object[] { row, keys });
				}
			}
		}
		if (!sorts.isEmpty()) {
			sortable.sort(comparator(sorts));
		}
		sortable.forEach(entry -> result.rows.add((Object[]) entry[0]));
		return result;
	}

	/** Whether any row of the record passes all the filters. */
	public static boolean matches(DynamicObject record, QFilter[] filters) {
		Set<String> paths = new LinkedHashSet<>();
		addPaths(filters, paths);
		for (Map<String, DynamicObject> context : contexts(record, paths)) {
			if (passes(filters, path -> value(record, context, path))) {
				return true;
			}
		}
		return false;
	}

	/** The items of a select list: each its expression and its name (the alias, else the expression itself). */
	public static List<String[]> selectItems(String selectFields) {
		List<String[]> items = new ArrayList<>();
		for (String item : splitTopLevel(selectFields)) {
			item = item.trim();
			if (item.isEmpty()) {
				continue;
			}
			Matcher as = AS_ALIAS.matcher(item);
			Matcher bare = BARE_ALIAS.matcher(item);
			if (as.matches() && Expr.parses(as.group(1))) {
				items.add(new String[] { as.group(1).trim(), as.group(2) });
			} else if (bare.matches() && Expr.parses(bare.group(1)) && !Expr.parses(item)) {
				items.add(new String[] { bare.group(1).trim(), bare.group(2) });
			} else {
				items.add(new String[] { item, item });
			}
		}
		return items;
	}

	/** Splits at the commas that are outside parentheses and quotes. */
	public static List<String> splitTopLevel(String text) {
		List<String> parts = new ArrayList<>();
		int depth = 0;
		boolean quoted = false;
		int start = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\'') {
				quoted = !quoted;
			} else if (!quoted && c == '(') {
				depth++;
			} else if (!quoted && c == ')') {
				depth--;
			} else if (!quoted && depth == 0 && c == ',') {
				parts.add(text.substring(start, i));
				start = i + 1;
			}
		}
		parts.add(text.substring(start));
		return parts;
	}

	private static void addPaths(QFilter[] filters, Set<String> paths) {
		if (filters != null) {
			for (QFilter filter : filters) {
				if (filter != null) {
					filter.properties(paths);
				}
			}
		}
	}

	private static boolean passes(QFilter[] filters, Function<String, Object> fields) {
		if (filters != null) {
			for (QFilter filter : filters) {
				if (filter != null && !filter.test(fields)) {
					return false;
				}
			}
		}
		return true;
	}

	private static List<Object[]> sortKeys(String orderBys, Set<String> paths) {
		List<Object[]> sorts = new ArrayList<>();
		if (orderBys == null || orderBys.isBlank()) {
			return sorts;
		}
		for (String part : splitTopLevel(orderBys)) {
			String text = part.trim();
			boolean desc = text.toLowerCase(Locale.ROOT).endsWith(" desc");
			text = text.replaceAll("(?i)\\s+(asc|desc)$", "");
			Expr.Node key = Expr.parse(text);
			key.fields(paths);
			sorts.add(new Object[] { key, desc });
		}
		return sorts;
	}

	private static Comparator<Object[]> comparator(List<Object[]> sorts) {
		return (a, b) -> {
			Object[] left = (Object[]) a[1];
			Object[] right = (Object[]) b[1];
			for (int i = 0; i < sorts.size(); i++) {
				int order = Values.compareNullable(left[i], right[i]);
				if (order != 0) {
					return (Boolean) sorts.get(i)[1] ? -order : order;
				}
			}
			return 0;
		};
	}

	/** The rows of a record: one context per combination of the rows of the entries that the paths name. */
	private static List<Map<String, DynamicObject>> contexts(DynamicObject record, Set<String> paths) {
		Set<String> entries = new LinkedHashSet<>();
		for (String path : paths) {
			discoverEntries(record, path, entries);
		}
		List<String> ordered = new ArrayList<>(entries);
		ordered.sort(Comparator.comparingInt(entry -> entry.split("\\.").length));
		List<Map<String, DynamicObject>> contexts = new ArrayList<>();
		contexts.add(new HashMap<>());
		for (String entry : ordered) {
			List<Map<String, DynamicObject>> expanded = new ArrayList<>();
			for (Map<String, DynamicObject> context : contexts) {
				DynamicObjectCollection rows = collection(record, context, entry);
				if (rows == null || rows.isEmpty()) {
					Map<String, DynamicObject> next = new HashMap<>(context);
					next.put(entry, null);
					expanded.add(next);
				} else {
					for (DynamicObject row : rows) {
						Map<String, DynamicObject> next = new HashMap<>(context);
						next.put(entry, row);
						expanded.add(next);
					}
				}
			}
			contexts = expanded;
		}
		return contexts;
	}

	private static void discoverEntries(DynamicObject record, String path, Set<String> entries) {
		Object current = record;
		String[] segments = path.toLowerCase(Locale.ROOT).split("\\.");
		String prefix = "";
		for (int i = 0; i < segments.length - 1; i++) {
			if (!(current instanceof DynamicObject)) {
				return;
			}
			Object value = ((DynamicObject) current).get(segments[i]);
			prefix = prefix.isEmpty() ? segments[i] : prefix + "." + segments[i];
			if (!(value instanceof DynamicObjectCollection)) {
				return;
			}
			entries.add(prefix);
			DynamicObjectCollection rows = (DynamicObjectCollection) value;
			current = rows.isEmpty() ? null : rows.get(0);
		}
	}

	private static DynamicObjectCollection collection(DynamicObject record, Map<String, DynamicObject> context,
			String entry) {
		int dot = entry.lastIndexOf('.');
		DynamicObject owner = dot < 0 ? record : context.get(entry.substring(0, dot));
		if (owner == null) {
			return null;
		}
		Object rows = owner.get(entry.substring(dot + 1));
		return rows instanceof DynamicObjectCollection ? (DynamicObjectCollection) rows : null;
	}

	/** The value of a path on one row of the record; a reference gives its id. */
	public static Object value(DynamicObject record, Map<String, DynamicObject> context, String path) {
		Object current = record;
		String[] segments = path.toLowerCase(Locale.ROOT).split("\\.");
		String prefix = "";
		boolean inEntry = true;
		for (int i = 0; i < segments.length; i++) {
			if (!(current instanceof DynamicObject)) {
				return null;
			}
			Object value = ((DynamicObject) current).get(segments[i]);
			prefix = prefix.isEmpty() ? segments[i] : prefix + "." + segments[i];
			boolean last = i == segments.length - 1;
			if (value instanceof DynamicObjectCollection && inEntry && !last) {
				current = context.get(prefix);
				continue;
			}
			inEntry = false;
			if (last) {
				return value instanceof DynamicObjectCollection ? null : Values.plain(value);
			}
			current = value instanceof DynamicObject ? fresh((DynamicObject) value) : null;
		}
		return null;
	}

	/** The referenced object as the store holds it now; the object itself where the store has no such record. */
	private static DynamicObject fresh(DynamicObject reference) {
		DynamicObject stored = DataStore.find(reference.getDataEntityType().getName(), reference.getPkValue());
		return stored == null ? reference : stored;
	}
}
