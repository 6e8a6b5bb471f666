/*
 * Unchecked BizPdfException subtype carrying only a message, catchable on its own or as the base.
 */
package com.almetix.exception;

public class KGElecDigitalSigVerifyException extends BizPdfException{
	
	private static final long serialVersionUID = -5961921305680082120L;

	public KGElecDigitalSigVerifyException(String message) {
		super(message);
	}

}
