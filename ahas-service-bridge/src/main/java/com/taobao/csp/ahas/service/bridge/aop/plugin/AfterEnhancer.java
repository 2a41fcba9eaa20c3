package com.taobao.csp.ahas.service.bridge.aop.plugin;

/**
 * Enhancer that only acts after the intercepted call has returned.
 */
public abstract class AfterEnhancer implements Enhancer {

    @Override
    public void beforeAdvice(InvokeEvent event) throws Exception {
    }

    @Override
    public abstract void afterAdvice(InvokeEvent event, Object returnValue) throws Exception;

    @Override
    public void throwAdvice(InvokeEvent event, Throwable throwable) throws Exception {
    }
}
