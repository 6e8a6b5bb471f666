package com.almetix.authorization;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 
 * 
 * @ClassName: AuthorizationType
 * @Description: 定义AuthorizationType注解，用来制定授权控制时是否遍历类中定义的方法
 *  
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface AuthorizationType {
	/**
	 * 方法说明：是否遍历类中定义的授权方法，默认不启用授权，
	 * 只有在该值设置为true时会启用授权校验，并且在调用方法前强制授权校验，
	 * 如果授权文件中不包含相关授权，则会抛出异常
	 * 
	 * @param hasAuth：是否遍历类中定义的aop的登录方法，默认为false
	 */
	public boolean hasAuth() default false;
}
