/*
 * Stand-in for the platform's Persistence (outside code that cannot be had): the write side of a
 * dataspace. Every method throws DataAccessException with the table and the database's error code.
 */
package com.adventnet.persistence;

import java.util.Map;

public interface Persistence {

	/** Inserts one row and returns its generated key, or null. */
	Object insert(String tableName, Map<String, Object> columns) throws DataAccessException;

	/** Updates the row whose idColumn equals id and returns the rows changed. */
	int update(String tableName, String idColumn, Object id, Map<String, Object> columns) throws DataAccessException;

	/** Deletes the row whose idColumn equals id and returns the rows changed. */
	int delete(String tableName, String idColumn, Object id) throws DataAccessException;
}
