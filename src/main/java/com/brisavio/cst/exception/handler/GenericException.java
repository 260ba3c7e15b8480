/*
 * Checked exception holding only a message, with no cause attached.
 */
package com.brisavio.cst.exception.handler;

public class GenericException extends Exception {

	public GenericException(String message) {
		super(message);
	}
}
