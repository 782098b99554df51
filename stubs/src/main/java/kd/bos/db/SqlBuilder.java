// Stand-in for the host platform's SQL builder (kd.bos): SQL text built in pieces, with its parameters in order.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {

	private final StringBuilder sql = new StringBuilder();
	private final List<Object> params = new ArrayList<>();

	public SqlBuilder append(String text, Object... values) {
		sql.append(text);
		if (values != null) {
			Collections.addAll(params, values);
		}
		return this;
	}

	/** " field IN (?, ...)" with the values as its parameters. */
	public SqlBuilder appendIn(String field, Object[] values) {
		sql.append(' ').append(field).append(" IN (");
		for (int i = 0; i < values.length; i++) {
			sql.append(i == 0 ? "?" : ", ?");
			params.add(values[i]);
		}
		sql.append(values.length == 0 ? "NULL)" : ")");
		return this;
	}

	public SqlBuilder appendIn(String field, Collection<?> values) {
		return appendIn(field, values.toArray());
	}

	public String getSQL() {
		return sql.toString();
	}

	public Object[] getParams() {
		return params.toArray();
	}
}
