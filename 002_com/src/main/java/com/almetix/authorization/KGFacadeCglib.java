/*
 * Creates CGLIB subclass proxies whose methods annotated with Authorization are checked against
 * the license before the real method runs. Each proxy gets its own interceptor, which holds the
 * target class name used for lookups and a nesting counter.
 */
package com.almetix.authorization;

import java.lang.reflect.Method;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

public class KGFacadeCglib implements MethodInterceptor{
    
    private String clazzName;
    
    /**
     * Depth of annotated calls in progress on this interceptor. While it is above zero, nested
     * calls skip the check, so a permitted method may call others without further checks.
     */
    private int heap;
    private static  Enhancer createEnharcer(Class<?> clazz){
        KGFacadeCglib cglib = new KGFacadeCglib();
        cglib.setClazzName(clazz.getName());
        Enhancer enhancer = new Enhancer();
        enhancer.setSuperclass(clazz);
        enhancer.setCallback(cglib);
        return enhancer;
    }
    
    public static Object getInstance(Class<?> clazz){
        Enhancer enhancer = createEnharcer(clazz);
        return enhancer.create();
    }
    
    public static Object getInstance(Class<?> clazz,Class<?> []argumentTypes, Object []arguments){
        Enhancer enhancer = createEnharcer(clazz);
        return enhancer.create(argumentTypes, arguments);
    }
    
    @Override
    public Object intercept(Object obj, Method method, Object[] args,
            MethodProxy methodproxy) throws Throwable {
        Authorization authorization = method.getAnnotation(Authorization.class);
        Object retObj = null;
        // Unannotated methods, and calls nested inside a checked one, go straight to the
        // superclass.
        if (authorization == null || heap != 0) {
            retObj = methodproxy.invokeSuper(obj, args);
        } else {
            try {
                // The counter is raised before the check and lowered in finally, so a failed check
                // leaves it balanced.
                heap ++;
                boolean auth = authorization.authEx();
                if (auth) {
                    KGLicense.authorization(clazzName, method.getName());
                    retObj = methodproxy.invokeSuper(obj, args);
                } else {
                    // When authEx is false, a denied call is skipped silently and returns null
                    // instead of throwing.
                    if (KGLicense.authorizationNoEx(clazzName, method.getName())) {
                        retObj =methodproxy.invokeSuper(obj, args);
                    }
                }
            } finally {
                heap --;
            }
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
