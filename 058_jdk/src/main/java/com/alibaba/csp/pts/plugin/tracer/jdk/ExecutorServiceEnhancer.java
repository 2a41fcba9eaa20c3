/*
 * Wraps the tasks passed to submit, invokeAny and invokeAll on an ExecutorService before the call
 * runs. beforeAdvice first checks, through accept, that the call has arguments and that its target
 * is an ExecutorService, and then replaces the first argument. A single task is wrapped directly,
 * while a collection of tasks is copied into a new list with each element wrapped. Nothing happens
 * after the call or on a throw.
 */
package com.alibaba.csp.pts.plugin.tracer.jdk;

import com.alibaba.csp.pts.plugin.common.jdk.AsyncTaskWrapper;
import com.alibaba.csp.pts.plugin.common.jdk.CallableWrapper;
import com.alibaba.csp.pts.plugin.common.jdk.RunnableAndCallableWrapper;
import com.alibaba.csp.pts.plugin.common.jdk.RunnableWrapper;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;
import com.taobao.csp.third.org.apache.commons.lang3.ArrayUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

public class ExecutorServiceEnhancer implements Enhancer {

    /**
     * Returns true only for a non-empty argument list on an ExecutorService target, so calls on
     * any other receiver pass through untouched.
     */
    private boolean accept(InvokeEvent event) {
        if (ArrayUtils.isEmpty(event.getMethodArgs())) {
            return false;
        }

        if (ExecutorService.class.isInstance(event.getTarget())) {
            return true;
        }

        return false;
    }

    @Override
    public void beforeAdvice(InvokeEvent event) {
        if (!accept(event)) {
            return;
        }

        // The tasks are always the first argument; later ones (the result value of
        // submit(Runnable, T), a timeout) are passed on as given.
        for (int i = 0; i < 1; i++) {
            Object arg = event.getMethodArg(i);
            if (arg == null || arg instanceof AsyncTaskWrapper) {
                continue;
            }

            // invokeAll and invokeAny take a Collection. The caller's collection is left as it is,
            // and a new ArrayList in the same iteration order replaces the argument: three
            // Callables, for example, become a list of three CallableWrappers.
            if (arg instanceof Collection) {
                Collection oldTasks = (Collection) arg;
                List<Object> newTasks = new ArrayList<Object>();
                for (Object task : oldTasks) {
                    newTasks.add(wrap(task));
                }
                event.setMethodArg(i, newTasks);
            } else {
                event.setMethodArg(i, wrap(arg));
            }
        }
    }

    private Object wrap(Object object) {
        if (object == null || object instanceof AsyncTaskWrapper) {
            return object;
        }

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
