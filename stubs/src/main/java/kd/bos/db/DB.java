// Stand-in for the host platform's database access (kd.bos): runs the given SQL through JDBC on one in-memory H2
// database, whose tables come from the schema file src/main/resources/schema.sql, run when the database opens.
// Statements take their values as parameters; a query's rows come back as a data set whose columns are named in
// lower case.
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

import kd.bos.algo.DataSet;
import kd.bos.host.MemoryDataSet;

public class DB {

	private static final String URL = "jdbc:h2:mem:host;DB_CLOSE_DELAY=-1";
	private static final String SCHEMA = "classpath:/schema.sql";

	private static Connection connection;

	/** Runs a statement; true once it has run. */
	public static synchronized boolean execute(DBRoute route, String sql, Object[] params) {
		try (PreparedStatement statement = prepare(sql, params)) {
			statement.execute();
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

	/** Runs the statement once for each row of parameters. */
	public static synchronized void executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
		for (Object[] params : paramsList) {
			execute(route, sql, params);
		}
	}
}
