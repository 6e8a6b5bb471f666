/*
 * An unchecked exception carrying only a message, so callers need not declare or catch it.
 */
package com.almetix.exception;

/*
 * 电子印章签名错误异常
 */
public class KGElecDigitalSigVerifyException extends RuntimeException {

	private static final long serialVersionUID = -5961921305680082120L;

	public KGElecDigitalSigVerifyException(String message){
		super(message);
	}
}
