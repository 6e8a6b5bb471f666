/*
 * Unchecked BizPdfException subtype built from a message alone.
 */
package com.almetix.exception;

public class KGErrorPwdException extends BizPdfException{
	
	private static final long serialVersionUID = -3987480831307473763L;
	
	public KGErrorPwdException(String message){
		super(message);
	}

}
