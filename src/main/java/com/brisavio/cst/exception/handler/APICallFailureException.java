/*
 * Checked exception for a failed API call, holding only a message.
 */
package com.brisavio.cst.exception.handler;

public class APICallFailureException extends Exception {

	public APICallFailureException(String message) {
		super(message);
	}
}
