/*
 * Guards each consumeMessage call with one Sentinel entry named after the listener's runtime
 * class. beforeAdvice stores that entry in a thread-local slot, and afterAdvice or throwAdvice
 * exits and clears it. throwAdvice also traces the error first. When the entry is blocked, the
 * call is cut short and returns RocketMQ's RECONSUME_LATER status instead of running the listener.
 */
package com.alibaba.csp.sentinel.adapter.rocketmq.consumer;

import com.alibaba.csp.sentinel.AsyncEntry;
import com.alibaba.csp.sentinel.EntryType;
import com.alibaba.csp.sentinel.SphU;
import com.alibaba.csp.sentinel.Tracer;
import com.alibaba.csp.sentinel.slots.block.BlockException;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;
import com.taobao.csp.ahas.service.bridge.exception.InterruptProcessException;

public class MessageListenerConcurrentlyEnhancer implements Enhancer {

    /**
     * Holds a single entry per thread, not a stack. A second beforeAdvice on the same thread
     * before the first is exited would replace the stored entry.
     */
    private final ThreadLocal<AsyncEntry> entryThreadLocal = new ThreadLocal<AsyncEntry>();

    /**
     * Cached status constant, resolved on first block and again for a listener whose class loader
     * gives another status class.
     */
    private static Object reconsumeLater;

    @Override
    public void beforeAdvice(InvokeEvent invokeEvent) throws Exception {
        Object target = invokeEvent.getTarget();
        try {
            // Each listener class is its own resource, so rules are set per listener class name.
            AsyncEntry asyncEntry = SphU.asyncEntry(target.getClass().getName(), EntryType.OUT);
            entryThreadLocal.set(asyncEntry);
        } catch (BlockException be) {
            // Resolve the RECONSUME_LATER status through the listener's class loader
            // Loaded through the listener's class loader because the enhancer cannot reference
            // the RocketMQ enum type directly.
            Class<?> consumeConcurrentlyStatusClass = invokeEvent.getClassLoader()
                    .loadClass("org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus");
            // This check fails when the cache is still null or holds a constant from another
            // loader's copy of the enum, and only then is the constant looked up again.
            if (!consumeConcurrentlyStatusClass.isInstance(reconsumeLater)) {
                for (Object enumConstant : consumeConcurrentlyStatusClass.getEnumConstants()) {
                    if ("RECONSUME_LATER".equals(((Enum<?>) enumConstant).name())) {
                        reconsumeLater = enumConstant;
                        break;
                    }
                }
            }
            // The blocked call returns this status as its result instead of invoking the listener.
            // No entry is stored, so after advice on this thread finds nothing to exit.
            InterruptProcessException.throwReturnImmediately(reconsumeLater);
        }

    }

    @Override
    public void afterAdvice(InvokeEvent invokeEvent, Object returnValue) throws Exception {
        AsyncEntry asyncEntry = entryThreadLocal.get();
        if (asyncEntry != null) {
            asyncEntry.exit();
            // Clearing after exit keeps a later call on a pooled thread from exiting the same
            // entry again.
            entryThreadLocal.remove();
        }

    }

    @Override
    public void throwAdvice(InvokeEvent invokeEvent, Throwable e) throws Exception {
        AsyncEntry asyncEntry = entryThreadLocal.get();
        if (asyncEntry != null) {
            Tracer.traceEntry(e, asyncEntry);
            asyncEntry.exit();
            entryThreadLocal.remove();
        }

    }
}
