/*
 * Unchecked BizPdfException subtype built from a message alone.
 */
package com.almetix.exception;

public class KGLicenseException extends BizPdfException{
	
	private static final long serialVersionUID = 2181840727692301447L;

	public KGLicenseException(String message) {
		super(message);
	}
}
