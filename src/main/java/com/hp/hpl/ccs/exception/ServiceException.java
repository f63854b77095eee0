/*
 * A checked exception with a message and an optional cause, so every caller must catch or declare
 * it.
 */
package com.hp.hpl.ccs.exception;

/**
 * Raised by the creators when an output document cannot be produced.
 */
public class ServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public ServiceException(String message) {
		super(message);
	}

	public ServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
