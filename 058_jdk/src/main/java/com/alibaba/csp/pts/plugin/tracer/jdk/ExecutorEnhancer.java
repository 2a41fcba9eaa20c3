/*
 * Wraps the tasks handed to an intercepted executor call. Before each call, beforeAdvice skips
 * calls with no arguments, then passes every argument through wrap and writes the result back in
 * the same position. Nothing is done after the call returns or throws.
 */
package com.alibaba.csp.pts.plugin.tracer.jdk;

import com.alibaba.csp.pts.plugin.common.jdk.AsyncTaskWrapper;
import com.alibaba.csp.pts.plugin.common.jdk.CallableWrapper;
import com.alibaba.csp.pts.plugin.common.jdk.RunnableAndCallableWrapper;
import com.alibaba.csp.pts.plugin.common.jdk.RunnableWrapper;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;
import com.taobao.csp.third.org.apache.commons.lang3.ArrayUtils;

import java.util.concurrent.Callable;

public class ExecutorEnhancer implements Enhancer {

    /**
     * Rejects a null or empty argument array, so the loop in beforeAdvice never indexes into a
     * missing array.
     */
    private boolean accept(InvokeEvent event) {
        if (ArrayUtils.isEmpty(event.getMethodArgs())) {
            return false;
        }

        return true;
    }

    @Override
    public void beforeAdvice(InvokeEvent event) {
        if (!accept(event)) {
            return;
        }

        for (int i = 0; i < event.getMethodArgs().length; i++) {
            Object arg = event.getMethodArg(i);
            event.setMethodArg(i, wrap(arg));
        }
    }

    private Object wrap(Object object) {
        // Tasks that are already wrapped pass through unchanged, so a task routed through more
        // than one intercepted call is not wrapped twice.
        if (object == null || object instanceof AsyncTaskWrapper) {
            return object;
        }

        // The combined case is tested first; otherwise an object implementing both interfaces
        // would be caught by the Runnable branch and lose its Callable side.
        if (object instanceof Runnable && object instanceof Callable) {
            return new RunnableAndCallableWrapper(object);
        } else if (object instanceof Runnable) {
            return new RunnableWrapper((Runnable) object);
        } else if (object instanceof Callable) {
            return new CallableWrapper((Callable) object);
        }

        return object;
    }

    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) {

    }

    @Override
    public void throwAdvice(InvokeEvent event, Throwable throwable) {

    }

}
