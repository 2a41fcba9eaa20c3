package com.taobao.csp.ahas.module.extend;

/**
 * Receives the advices that {@link AdviceAdapterListener} assembles from the sandbox events.
 */
public abstract class AdviceListener {

    protected abstract void before(Advice advice) throws Exception;

    protected abstract void afterReturning(Advice advice) throws Exception;

    protected abstract void afterThrowing(Advice advice) throws Exception;
}
