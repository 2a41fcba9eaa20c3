package com.taobao.csp.ahas.module.extend;

/**
 * An advice on the {@link OpStack} of its thread.
 */
public class WrapAdvice {

    private final Advice advice;

    public WrapAdvice(Advice advice) {
        this.advice = advice;
    }

    public Advice getAdvice() {
        return advice;
    }
}
