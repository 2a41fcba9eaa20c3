/*
 * Before a matched executor method runs, swaps its first argument for a Callable or Runnable
 * wrapper, writing into the array from getMethodArgs; tasks that are already wrapped, and any
 * other values, are left alone.
 */
package com.alibaba.csp.pts.plugin.tracer.spring.core.async;

import com.alibaba.csp.pts.plugin.common.jdk.AsyncTaskWrapper;
import com.alibaba.csp.pts.plugin.common.jdk.CallableWrapper;
import com.alibaba.csp.pts.plugin.common.jdk.RunnableWrapper;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

import java.util.concurrent.Callable;

public class AsyncTaskExecutorEnhancer implements Enhancer {

    @Override
    public void beforeAdvice(InvokeEvent invokeEvent) {
        Object[] args = invokeEvent.getMethodArgs();
        // Skipping existing wrappers stops a task that passes through more than one intercepted
        // call from being wrapped again.
        if (args[0] instanceof AsyncTaskWrapper) {
            // already wrapped
            return;
        }

        // Callable is tested first, so an object that implements both interfaces gets a
        // CallableWrapper; a null argument matches neither check and stays null.
        if (args[0] instanceof Callable) {
            args[0] = new CallableWrapper((Callable) args[0]);
        } else if (args[0] instanceof Runnable) {
            args[0] = new RunnableWrapper((Runnable) args[0]);
        }
    }

    /**
     * Nothing happens after the call or on an exception; all the work is done in beforeAdvice.
     */
    @Override
    public void afterAdvice(InvokeEvent invokeEvent, Object retvalue) {

    }

    @Override
    public void throwAdvice(InvokeEvent invokeEvent, Throwable throwable) {

    }
}
