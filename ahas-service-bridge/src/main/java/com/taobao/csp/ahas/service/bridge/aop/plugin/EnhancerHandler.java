package com.taobao.csp.ahas.service.bridge.aop.plugin;

import com.taobao.csp.ahas.service.bridge.exception.InterruptProcessException;

/**
 * The work behind an enhancer. Handlers are usually named by class name in a
 * {@link DefaultEnhancerHandler}, so that they are loaded where the intercepted library is visible.
 */
public interface EnhancerHandler {

    /**
     * @return whether this handler takes part in the given call; asked before each advice
     */
    boolean accept(InvokeEvent event);

    void beforeAdvice(InvokeEvent event) throws InterruptProcessException;

    void afterAdvice(InvokeEvent event, Object returnValue);

    void throwAdvice(InvokeEvent event, Throwable throwable);
}
