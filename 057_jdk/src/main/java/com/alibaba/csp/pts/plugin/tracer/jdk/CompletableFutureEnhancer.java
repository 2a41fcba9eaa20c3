/*
 * Before an intercepted call runs, replaces each task-like argument with a wrapper from the common
 * jdk package. Only beforeAdvice acts, and the return and throw hooks are empty.
 */
package com.alibaba.csp.pts.plugin.tracer.jdk;

import com.alibaba.csp.pts.plugin.common.jdk.AsyncTaskWrapper;
import com.alibaba.csp.pts.plugin.common.jdk.CallableWrapper;
import com.alibaba.csp.pts.plugin.common.jdk.RunnableAndCallableWrapper;
import com.alibaba.csp.pts.plugin.common.jdk.RunnableWrapper;
import com.alibaba.csp.pts.plugin.common.jdk8.SupplierWrapper;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;
import com.taobao.csp.third.org.apache.commons.lang3.ArrayUtils;

import java.util.concurrent.Callable;
import java.util.function.Supplier;

public class CompletableFutureEnhancer implements Enhancer {

    private boolean accept(InvokeEvent event) {


        // Calls with a null or zero-length argument array are rejected, so the loop below never
        // runs for them.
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

            if (arg == null) {
                continue;
            }

            // Arguments that are already an AsyncTaskWrapper are left unchanged.
            if (arg instanceof AsyncTaskWrapper) {
                continue;
            }

            // The combined check must come first, because otherwise an object that is both
            // Runnable and Callable would fall into the Runnable branch. Other arguments, such as
            // the Executor passed to supplyAsync(Supplier, Executor), match no branch and stay as
            // they are.
            if (arg instanceof Runnable && arg instanceof Callable) {
                event.setMethodArg(i, new RunnableAndCallableWrapper(arg));
            } else if (arg instanceof Runnable) {
                event.setMethodArg(i, new RunnableWrapper((Runnable) arg));
            } else if (arg instanceof Callable) {
                event.setMethodArg(i, new CallableWrapper((Callable<?>) arg));
            } else if (arg instanceof Supplier) {
                event.setMethodArg(i, new SupplierWrapper((Supplier<?>) arg));
            }
        }
    }

    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) {

    }

    @Override
    public void throwAdvice(InvokeEvent event, Throwable throwable) {

    }
}
