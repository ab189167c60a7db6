/*
 * Stand-in for the platform's DataSourceBean (outside code that cannot be had): plain JDBC on the
 * URL of the system property db.url, by default the local MariaDB database `rest`. It is also the
 * write side, Persistence.
 */
package com.adventnet.ds;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Persistence;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DataSourceBean implements Persistence {

	private static Connection connect() throws SQLException {
		return DriverManager.getConnection(System.getProperty("db.url", "jdbc:mariadb://localhost:3306/rest?user=rest&password=rest"));
	}

	/**
	 * Runs sql as a prepared statement and returns a new handler, made by the handler's
	 * constructor that takes the ResultSet.
	 */
	public Object executeQuery(Class handler, String sql, Object[] params) throws SQLException {
		try (Connection c = connect(); PreparedStatement ps = prepare(c, sql, List.of(params))) {
			try (ResultSet rs = ps.executeQuery()) {
				return handler.getConstructor(ResultSet.class).newInstance(rs);
			}
		} catch (ReflectiveOperationException e) {
			throw e.getCause() instanceof SQLException ? (SQLException) e.getCause() : new SQLException(e);
		}
	}

	@Override
	public Object insert(String tableName, Map<String, Object> columns) throws DataAccessException {
		String sql = "INSERT INTO " + tableName + " (" + String.join(", ", columns.keySet()) + ") VALUES ("
				+ String.join(", ", Collections.nCopies(columns.size(), "?")) + ")";
		return write(tableName, sql, new ArrayList<>(columns.values()), true);
	}

	@Override
	public int update(String tableName, String idColumn, Object id, Map<String, Object> columns) throws DataAccessException {
		List<Object> params = new ArrayList<>(columns.values());
		params.add(id);
		return (Integer) write(tableName, "UPDATE " + tableName + " SET " + String.join(" = ?, ", columns.keySet()) + " = ? WHERE " + idColumn + " = ?", params, false);
	}

	@Override
	public int delete(String tableName, String idColumn, Object id) throws DataAccessException {
		return (Integer) write(tableName, "DELETE FROM " + tableName + " WHERE " + idColumn + " = ?", List.of(id), false);
	}

	private static Object write(String tableName, String sql, List<Object> params, boolean generatedKey) throws DataAccessException {
		try (Connection c = connect(); PreparedStatement ps = prepare(c, sql, params)) {
			int count = ps.executeUpdate();
			if (!generatedKey) {
				return count;
			}
			try (ResultSet keys = ps.getGeneratedKeys()) {
				return keys.next() ? keys.getObject(1) : null;
			}
		} catch (SQLException e) {
			throw new DataAccessException(e.getMessage(), e, tableName);
		}
	}

	private static PreparedStatement prepare(Connection c, String sql, List<Object> params) throws SQLException {
		PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
		for (int i = 0; i < params.size(); i++) {
			ps.setObject(i + 1, params.get(i));
		}
		return ps;
	}
}
