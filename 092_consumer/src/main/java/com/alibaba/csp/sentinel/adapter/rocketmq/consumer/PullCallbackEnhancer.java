/*
 * Guards each pull callback's onSuccess with a Sentinel entry named after the callback's runtime
 * class. beforeAdvice pushes the entry onto a per-thread stack, and afterAdvice or throwAdvice
 * pops it and exits it, tracing any error first. When the entry is blocked, nothing is pushed and
 * a shared block exception is thrown to the caller.
 */
package com.alibaba.csp.sentinel.adapter.rocketmq.consumer;

import com.alibaba.csp.sentinel.AsyncEntry;
import com.alibaba.csp.sentinel.EntryType;
import com.alibaba.csp.sentinel.SphU;
import com.alibaba.csp.sentinel.Tracer;
import com.alibaba.csp.sentinel.slots.block.BlockException;
import com.taobao.csp.ahas.sentinel.api.SentinelBlockException;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;
import com.taobao.csp.ahas.service.bridge.exception.InterruptProcessException;

import java.util.LinkedList;

public class PullCallbackEnhancer implements Enhancer {

    /**
     * LIFO per thread, so nested onSuccess calls on one thread each exit their own entry.
     */
    private final ThreadLocal<LinkedList<AsyncEntry>> listThreadLocal = new ThreadLocal<LinkedList<AsyncEntry>>() {
        @Override
        protected LinkedList<AsyncEntry> initialValue() {
            return new LinkedList<AsyncEntry>();
        }
    };

    private static final SentinelBlockException SENTINEL_BLOCK_EXCEPTION = new SentinelBlockException("SentinelBlockException",
            PullCallbackEnhancer.class);

    @Override
    public void beforeAdvice(InvokeEvent invokeEvent) throws Exception {
        Object target = invokeEvent.getTarget();

        try {
            // Anonymous callback classes get compiler-assigned runtime names, and each such name
            // is its own resource.
            AsyncEntry asyncEntry = SphU.asyncEntry(target.getClass().getName(), EntryType.OUT);
            listThreadLocal.get().addLast(asyncEntry);
        } catch (BlockException e) {
            // Nothing was pushed, so a following after or throw advice on this thread pops an
            // outer entry if one exists.
            InterruptProcessException.throwThrowsImmediately(SENTINEL_BLOCK_EXCEPTION);
        }

    }

    @Override
    public void afterAdvice(InvokeEvent invokeEvent, Object returnValue) throws Exception {
        AsyncEntry asyncEntry = listThreadLocal.get().pollLast();
        if (asyncEntry != null) {
            asyncEntry.exit();
        }

    }

    @Override
    public void throwAdvice(InvokeEvent invokeEvent, Throwable e) throws Exception {
        AsyncEntry asyncEntry = listThreadLocal.get().pollLast();
        if (asyncEntry != null) {
            Tracer.traceEntry(e, asyncEntry);
            asyncEntry.exit();
        }

    }

}
