package com.almetix.authorization;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 *
 * 
 * @ClassName: AuthorizationMethod
 * @Description: 定义AuthorizationMethod注解，用来制定授权控制时是否遍历方法
 * 
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface AuthorizationMethod {
	/**
	 * 
	 * @Title: authEx
	 * @Description: 是否需要有效的授权才能继续调用，如果该值为true时会要求调用方法前强制授权校验，如果授权文件中不包含相关授权，
	 *               则会抛出异常。如果该值为false时，alidate工具类会去授权文件中进行查找，如果找到则继续调用，否则则继续往下执行，
	 *               不会抛出异常
	 */
	boolean authEx() default true;
}
