/*
 * An unchecked exception with a message, optionally wrapping the underlying cause so its stack
 * trace is kept.
 */
package com.almetix.exception;

/**
 *服务器返回接口的异常
 */
public class KGServerInterfaceErrorException extends RuntimeException {

	private static final long serialVersionUID = 4774065787268716011L;

	public KGServerInterfaceErrorException(String message){
		super(message);
	}
	
	public KGServerInterfaceErrorException(String message, Throwable cause) {
		super(message, cause);
	}
}
