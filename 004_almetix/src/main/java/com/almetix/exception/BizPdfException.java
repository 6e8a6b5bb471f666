/*
 * Unchecked base exception that the other exceptions here extend; it is built from a message, a
 * cause, or both.
 */
package com.almetix.exception;

public class BizPdfException extends RuntimeException{
	
	private static final long serialVersionUID = -9092981757419749937L;
	
	
	public BizPdfException(String message){
		super(message);
	}
	public BizPdfException(String s, Throwable throwable) {
		super(s,throwable);
	}
	
	public BizPdfException(Throwable cause) {
		super(cause);
	}

}
