/*
 * Adapts one EnhancerHandler to Enhancer, consulting its accept before each advice and skipping
 * that advice when it declines.
 */
package com.taobao.csp.ahas.service.bridge.aop.plugin;

/**
 * Enhancer that hands each advice to one handler, when the handler accepts the call.
 */
public class DefaultEnhancer implements Enhancer {

    private final EnhancerHandler handler;

    public DefaultEnhancer(EnhancerHandler handler) {
        this.handler = handler;
    }

    @Override
    public void beforeAdvice(InvokeEvent event) throws Exception {
        // accept is checked separately for each advice, so a handler that declines before the call
        // but accepts after it gets only the after advice.
        if (handler.accept(event)) {
            handler.beforeAdvice(event);
        }
    }

    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) throws Exception {
        if (handler.accept(event)) {
            handler.afterAdvice(event, returnValue);
        }
    }

    @Override
    public void throwAdvice(InvokeEvent event, Throwable throwable) throws Exception {
        if (handler.accept(event)) {
            handler.throwAdvice(event, throwable);
        }
    }
}
