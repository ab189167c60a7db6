/*
 * Copies a whole ResultSet into memory as Object arrays, with Blobs turned into byte arrays.
 * Column indexes are grouped by table, so a column can be found even when two joined tables share
 * its name. getColumnIndex turns the 1-based JDBC index into the 0-based index of a row array.
 */
package com.zoho.resource.internal;

import com.zoho.resource.CaseInsensitiveKeyMap;

import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The rows of a query, read whole from its ResultSet, with each table's columns.
 */
public class ResultTableHandler {

	public final List<Object[]> rows = new ArrayList<>();
	public final int columnCount;
	/** Column names and tables, by 1-based index. */
	public final ResultSetMetaData metadata;
	/** Table name vs the 1-based indexes of its columns. */
	public final Map<String, List<Integer>> tableColumnMap = new CaseInsensitiveKeyMap<>(4);

	public ResultTableHandler(ResultSet rs) throws SQLException {
		metadata = rs.getMetaData();
		columnCount = metadata.getColumnCount();
		for (int i = 1; i <= columnCount; i++) {
			// Example: columns 1 to 3 from deals and 4 to 5 from notes give {deals: [1, 2, 3],
			// notes: [4, 5]}. With title at column 5, getColumnIndex("NOTES", "title") returns 4.
			tableColumnMap.computeIfAbsent(metadata.getTableName(i), t -> new ArrayList<>()).add(i);
		}
		while (rs.next()) {
			Object[] row = new Object[columnCount];
			for (int i = 1; i <= columnCount; i++) {
				Object value = rs.getObject(i);
				// The Blob is read while the row is current, so the row arrays hold the bytes
				// themselves.
				row[i - 1] = value instanceof Blob ? ((Blob) value).getBytes(1, (int) ((Blob) value).length()) : value;
			}
			rows.add(row);
		}
	}

	/**
	 * The 0-based index of a table's column, matched regardless of case, or -1.
	 */
	public int getColumnIndex(String tableName, String columnName) throws SQLException {
		for (int i : tableColumnMap.getOrDefault(tableName, List.of())) {
			if (metadata.getColumnName(i).equalsIgnoreCase(columnName)) {
				return i - 1;
			}
		}
		return -1;
	}

	public Object[] getRow() {
		return rows.isEmpty() ? null : rows.get(0);
	}

	public Object getValue() {
		return rows.isEmpty() ? null : rows.get(0)[0];
	}
}
