package com.taobao.csp.ahas.service.bridge.aop.plugin;

/**
 * Advice run around an intercepted method or constructor.
 */
public interface Enhancer {

    /**
     * Runs before the intercepted call. Throwing
     * {@link com.taobao.csp.ahas.service.bridge.exception.InterruptProcessException} ends the
     * call at once with its response.
     */
    void beforeAdvice(InvokeEvent event) throws Exception;

    void afterAdvice(InvokeEvent event, Object returnValue) throws Exception;

    void throwAdvice(InvokeEvent event, Throwable throwable) throws Exception;
}
