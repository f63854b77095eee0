/*
 * Checked exception that wraps a database failure with its message and cause.
 */
package com.hp.hpl.helper.db;

/**
 * Raised by ProxoolPoolHelper when a database call fails.
 */
public class DBException extends Exception {

	private static final long serialVersionUID = 1L;

	public DBException(String message, Throwable cause) {
		super(message, cause);
	}
}
