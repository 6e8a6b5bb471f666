/*
 * An unchecked exception holding only a message; it has no constructor that takes a cause.
 */
package com.almetix.exception;

/*
 * 国密电子印章签名验签错误异常
 */
public class KGErrorSm2VerifyException extends RuntimeException {

	private static final long serialVersionUID = -5861921305680082120L;

	public KGErrorSm2VerifyException(String message){
		super(message);
	}
}
