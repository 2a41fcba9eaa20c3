package com.taobao.csp.ahas.service.bridge.aop.plugin;

import java.lang.reflect.Method;

/**
 * Enhancer of the Sentinel plugins that act before the call, on the call's parts rather than the
 * event. After and throw advice do nothing unless overridden.
 */
public abstract class SentinelBeforeEnhancerAdapter implements Enhancer {

    @Override
    public void beforeAdvice(InvokeEvent event) throws Exception {
        beforeAdvice(event.getClassLoader(), event.getTarget(), event.getMethod(), event.getMethodArgs());
    }

    /**
     * @param classLoader     loader of the intercepted class
     * @param target          the object called, null for static methods
     * @param method          the intercepted method, null for constructors
     * @param methodArguments the live argument array
     */
    public abstract void beforeAdvice(ClassLoader classLoader, Object target, Method method,
                                      Object[] methodArguments) throws Exception;

    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) throws Exception {
    }

    @Override
    public void throwAdvice(InvokeEvent event, Throwable throwable) throws Exception {
    }
}
