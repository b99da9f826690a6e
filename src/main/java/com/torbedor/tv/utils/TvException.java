/*
 * Checked exception that carries only a message, without a cause.
 */
package com.torbedor.tv.utils;

public class TvException extends Exception {

	public TvException(String message) {
		super(message);
	}
}
