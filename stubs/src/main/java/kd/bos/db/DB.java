// Stand-in for the host platform's database access (kd.bos): runs the given SQL through JDBC on one in-memory H2
// database, whose tables come from the schema file src/main/resources/schema.sql, run when the database opens.
// Statements take their values as parameters; a query's rows come back as a data set whose columns are named in
// lower case. A table that the app registry names as an entity's or an entry's (table.<table>=<entity>[.<entry>])
// holds the store's records: a delete on it by "fid" or "fentryid" removes those records or rows from the store too.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.host.DataStore;
import kd.bos.host.MemoryDataSet;
import kd.bos.host.Registry;
import kd.bos.servicehelper.DBServiceHelper;

public class DB {

	private static final String URL = "jdbc:h2:mem:host;DB_CLOSE_DELAY=-1";
	private static final String SCHEMA = "classpath:/schema.sql";

	private static final Pattern DELETE = Pattern
			.compile("(?is)\\s*delete\\s+from\\s+(\\w+)\\s+where\\s+(fid|fentryid)\\s*(=\\s*\\?|in\\s*\\([?,\\s]*\\))\\s*");

	private static Connection connection;

	/** Runs a statement; true once it has run. */
	public static synchronized boolean execute(DBRoute route, String sql, Object[] params) {
		try (PreparedStatement statement = prepare(sql, params)) {
			statement.execute();
			deleteStored(sql, params);
			return true;
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	public static boolean execute(DBRoute route, SqlBuilder sql) {
		return execute(route, sql.getSQL(), sql.getParams());
	}

	public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
		return queryDataSet(algoKey, route, sql.getSQL(), sql.getParams());
	}

	public static synchronized DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
		return queryDataSet(algoKey, route, sql, null);
	}

	/** The rows of a query, in memory. */
	public static synchronized DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
		try (PreparedStatement statement = prepare(sql, params); ResultSet result = statement.executeQuery()) {
			ResultSetMetaData meta = result.getMetaData();
			String[] names = new String[meta.getColumnCount()];
			for (int i = 0; i < names.length; i++) {
				names[i] = meta.getColumnLabel(i + 1).toLowerCase(Locale.ROOT);
			}
			List<Object[]> rows = new ArrayList<>();
			while (result.next()) {
				Object[] row = new Object[names.length];
				for (int i = 0; i < names.length; i++) {
					row[i] = result.getObject(i + 1);
				}
				rows.add(row);
			}
			return MemoryDataSet.of(names, rows);
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/** Removes from the store what a delete by id on a table that holds an entity's records or an entry's rows names. */
	private static void deleteStored(String sql, Object[] ids) {
		Matcher delete = DELETE.matcher(sql);
		String holder = delete.matches() ? Registry.get("table." + delete.group(1).toLowerCase(Locale.ROOT)) : null;
		if (holder != null && ids != null) {
			DataStore.delete(holder, "fid".equalsIgnoreCase(delete.group(2)), ids);
		}
	}

	private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
		if (connection == null) {
			connection = DriverManager.getConnection(URL);
			try (PreparedStatement schema = connection.prepareStatement("RUNSCRIPT FROM '" + SCHEMA + "'")) {
				schema.execute();
			}
		}
		PreparedStatement statement = connection.prepareStatement(sql);
		for (int i = 0; params != null && i < params.length; i++) {
			Object param = params[i] instanceof java.util.Date ? new Timestamp(((java.util.Date) params[i]).getTime())
					: params[i];
			statement.setObject(i + 1, param);
		}
		return statement;
	}

	/** New ids for a table's rows. */
	public static long[] genLongIds(String tableName, int count) {
		return DBServiceHelper.genLongIds(tableName, count);
	}

	/** Runs a statement once for each set of parameters; the counts of rows each run changed. */
	public static synchronized int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
		int[] counts = new int[paramsList.size()];
		for (int i = 0; i < counts.length; i++) {
			try (PreparedStatement statement = prepare(sql, paramsList.get(i))) {
				counts[i] = statement.executeUpdate();
				deleteStored(sql, paramsList.get(i));
			} catch (SQLException e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
		}
		return counts;
	}
}
