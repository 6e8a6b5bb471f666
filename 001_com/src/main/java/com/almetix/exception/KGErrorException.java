/*
 * A checked exception with only a message, so callers must catch or declare it.
 */
package com.almetix.exception;

public class KGErrorException extends Exception {

	private static final long serialVersionUID = -7515538405176438100L;

	public KGErrorException(String message){
		super(message);
	}
}
