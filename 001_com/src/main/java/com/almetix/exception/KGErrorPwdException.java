/*
 * An unchecked exception built from a message alone, with no cause attached.
 */
package com.almetix.exception;

/**
 *密码不正确异常
 */
public class KGErrorPwdException extends RuntimeException {

	private static final long serialVersionUID = -3987480831307473763L;

	public KGErrorPwdException(String message){
		super(message);
	}
}
