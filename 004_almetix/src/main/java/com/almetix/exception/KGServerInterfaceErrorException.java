/*
 * Unchecked BizPdfException subtype built from a message, or from a message plus the cause to keep
 * in the chain.
 */
package com.almetix.exception;

public class KGServerInterfaceErrorException extends BizPdfException{
	
	private static final long serialVersionUID = 4774065787268716011L;

	public KGServerInterfaceErrorException(String message) {
		super(message);
	}

	public KGServerInterfaceErrorException(String message, Throwable cause) {
		super(message, cause);
	}
}
