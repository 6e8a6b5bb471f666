/*
 * Unchecked BizPdfException subtype that is built from a message alone.
 */
package com.almetix.exception;

public class KGErrorSm2VerifyException extends BizPdfException {

	private static final long serialVersionUID = -5861921305680082120L;

	public KGErrorSm2VerifyException(String message) {
		super(message);
	}

}
