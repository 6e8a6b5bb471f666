/*
 * Creates CGLIB subclass proxies of a given class and routes every intercepted call through
 * intercept, which asks KGLicense about methods carrying AuthorizationMethod. Each proxy gets its
 * own interceptor holding the proxied class name, which is the license lookup key together with
 * the method name. The heap field counts calls currently running inside a checked method.
 */
package com.almetix.authorization;

import java.lang.reflect.Method;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

public class KGFacadeCglib implements MethodInterceptor {
	
	private String clazzName;
	
	private int heap;
	
	private static Enhancer createEnharcer(Class<?> clazz) {
		KGFacadeCglib cglib = new KGFacadeCglib();
		cglib.setClazzName(clazz.getName());
		Enhancer enhancer = new Enhancer();
		enhancer.setSuperclass(clazz);
		enhancer.setCallback(cglib);
		return enhancer;
	}
	
	public static Object getInstance(Class<?> clazz) {
		
		return createEnharcer(clazz).create();
	}
	
	public static Object getInstance(Class<?> clazz,Class<?>[] argumentTypes,Object[] arguments) {
		return createEnharcer(clazz).create(argumentTypes, arguments);
	}

	@Override
	public Object intercept(Object obj, Method method, Object[] args,
			MethodProxy methodproxy) throws Throwable {
		
		AuthorizationMethod authorization  = method.getAnnotation(AuthorizationMethod.class);
		
		Object retObj = null;
		
		// heap is non-zero only while a checked method on this same proxy is still running, so
		// nested annotated calls skip the license lookup. When authEx is false and the method is
		// not licensed, the method body is never run and null is returned.
		if(authorization != null && heap == 0) {
			//如果有该注解，先判断授权。
			try {
				heap++;
				
				boolean auth = authorization.authEx();
				
				if(auth) {  //抛出异常
					KGLicense.authorization(clazzName,method.getName());
					//反射调用
					retObj = methodproxy.invokeSuper(obj, args);
				} else {
					if(KGLicense.authorizationNoEx(clazzName,method.getName())) {
						retObj = methodproxy.invokeSuper(obj, args);
					}
				}
				
			} finally {
				heap--;
			}
		}  else {   //不需要授权，直接调用方法 
			//反射调用
			retObj = methodproxy.invokeSuper(obj, args);
		}
		
		return retObj;
	}

	public String getClazzName() {
		return clazzName;
	}

	public void setClazzName(String clazzName) {
		this.clazzName = clazzName;
	}
}
