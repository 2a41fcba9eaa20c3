/*
 * Subclasses implement only beforeAdvice; the after and throw advice do nothing, so the
 * intercepted call's return value and exceptions pass through untouched.
 */
package com.taobao.csp.ahas.service.bridge.aop.plugin;

/**
 * Enhancer that only acts before the intercepted call.
 */
public abstract class BeforeEnhancer implements Enhancer {

    @Override
    public abstract void beforeAdvice(InvokeEvent event) throws Exception;

    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) throws Exception {
    }

    @Override
    public void throwAdvice(InvokeEvent event, Throwable throwable) throws Exception {
    }
}
