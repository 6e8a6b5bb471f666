/*
 * Runtime-retained marker for methods, which reflection can read to get its required authEx flag.
 */
package com.almetix.authorization;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = { ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public  @interface Authorization {
	boolean authEx();
}
