// Stand-in for the platform's persistence API: a failed database access (1016 = row still referenced).
package com.adventnet.persistence;

import java.sql.SQLException;

public class DataAccessException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Error code of a referential-integrity refusal (the row is still referenced, or the parent is missing). */
	public static final int REFERENTIAL_INTEGRITY = 1016;

	private final int errorCode;

	public DataAccessException(String message) {
		super(message);
		this.errorCode = 0;
	}

	public DataAccessException(Throwable cause) {
		this(cause == null ? null : cause.getMessage(), cause);
	}

	public DataAccessException(String message, Throwable cause) {
		super(message, cause);
		this.errorCode = codeOf(cause);
	}

	private static int codeOf(Throwable cause) {
		if (cause instanceof DataAccessException) {
			return ((DataAccessException) cause).getErrorCode();
		}
		if (cause instanceof SQLException) {
			SQLException e = (SQLException) cause;
			return "23503".equals(e.getSQLState()) ? REFERENTIAL_INTEGRITY : e.getErrorCode();
		}
		return 0;
	}

	/** 1016 for a referential-integrity refusal, the database's own code for other SQL errors, 0 otherwise. */
	public int getErrorCode() {
		return errorCode;
	}
}
