package com.taobao.csp.ahas.service.bridge.aop.plugin;

/**
 * Enhancer that runs two handlers on the same call, e.g. a route handler and then a tracing
 * handler. Before advice runs first then second; after and throw advice unwind in reverse order.
 * Each handler is asked whether it accepts the call.
 */
public class PairEnhancer implements Enhancer {

    private final EnhancerHandler first;

    private final EnhancerHandler second;

    public PairEnhancer(EnhancerHandler first, EnhancerHandler second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public void beforeAdvice(InvokeEvent event) throws Exception {
        if (first.accept(event)) {
            first.beforeAdvice(event);
        }
        if (second.accept(event)) {
            second.beforeAdvice(event);
        }
    }

    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) throws Exception {
        if (second.accept(event)) {
            second.afterAdvice(event, returnValue);
        }
        if (first.accept(event)) {
            first.afterAdvice(event, returnValue);
        }
    }

    @Override
    public void throwAdvice(InvokeEvent event, Throwable throwable) throws Exception {
        if (second.accept(event)) {
            second.throwAdvice(event, throwable);
        }
        if (first.accept(event)) {
            first.throwAdvice(event, throwable);
        }
    }
}
