/*
 * Stand-in for the platform's DataAccessException (outside code that cannot be had): a failed data
 * access, with the table and the vendor code of the SQLException behind it (-1 without one).
 */
package com.adventnet.persistence;

import java.sql.SQLException;

public class DataAccessException extends Exception {

	private final String tableName;
	private final int errorCode;

	public DataAccessException(String message) {
		this(message, null, null);
	}

	public DataAccessException(String message, Throwable cause, String tableName) {
		super(message, cause);
		this.tableName = tableName;
		this.errorCode = cause instanceof SQLException ? ((SQLException) cause).getErrorCode() : -1;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getTableName() {
		return tableName;
	}
}
