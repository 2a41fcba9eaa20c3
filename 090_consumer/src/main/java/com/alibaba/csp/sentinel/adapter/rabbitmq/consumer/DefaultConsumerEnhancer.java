/*
 * Guards each intercepted message delivery with a Sentinel async entry named from the message's
 * routing key and the consumer's class. beforeAdvice opens the entry and parks it in a thread
 * local. afterAdvice or throwAdvice later takes it from there on the same thread, exits it and
 * clears the slot, and throwAdvice also traces the error. A blocked entry interrupts the delivery
 * with one shared exception, and no entry is stored.
 */
package com.alibaba.csp.sentinel.adapter.rabbitmq.consumer;

import com.alibaba.csp.sentinel.AsyncEntry;
import com.alibaba.csp.sentinel.EntryType;
import com.alibaba.csp.sentinel.SphU;
import com.alibaba.csp.sentinel.Tracer;
import com.alibaba.csp.sentinel.slots.block.BlockException;
import com.taobao.csp.ahas.sentinel.api.SentinelBlockException;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;
import com.taobao.csp.ahas.service.bridge.exception.InterruptProcessException;
import com.taobao.csp.ahas.service.bridge.util.ReflectUtil;

public class DefaultConsumerEnhancer implements Enhancer{

    /**
     * Carries the entry from beforeAdvice to the after or throw advice, so both must run on the
     * thread that opened it.
     */
    private final ThreadLocal<AsyncEntry> entryThreadLocal = new ThreadLocal<>();
    /**
     * Built once and rethrown for every blocked delivery.
     */
    private static final SentinelBlockException SENTINEL_BLOCK_EXCEPTION = new SentinelBlockException("SentinelBlockException" , DefaultConsumerEnhancer.class);

    @Override
    public void beforeAdvice(InvokeEvent event) throws Exception {
        Object[] methodArguments = event.getMethodArgs();
        Object target = event.getTarget();
        // the second argument of handleDelivery is the message envelope
        String _routingKey = (String) ReflectUtil.getFieldValue(methodArguments[1], "_routingKey", true);
        try {
            // Routing key "orders.new" on consumer class com.example.OrderConsumer gives resource
            // "orders.new:com.example.OrderConsumer"; a null key becomes "null:...".
            AsyncEntry topicEntry =  SphU.asyncEntry(_routingKey + ":" + target.getClass().getName(), EntryType.OUT);
            entryThreadLocal.set( topicEntry);
        }catch (BlockException e)
        {
            // Nothing was stored, so the later advice finds null and exits nothing.
            InterruptProcessException.throwThrowsImmediately(SENTINEL_BLOCK_EXCEPTION);

        }
    }

    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) throws Exception {
        AsyncEntry entry = entryThreadLocal.get() ;
        if(entry != null){
            entry.exit();
            // Clearing the slot stops a reused thread from exiting this entry again on a later
            // delivery.
            entryThreadLocal.remove();
        }
    }

    @Override
    public void throwAdvice(InvokeEvent event, Throwable t) throws Exception {
        AsyncEntry entry = entryThreadLocal.get() ;
        if(entry != null){
            // Records the failure on the entry before exit so Sentinel counts it as an exception.
            Tracer.traceEntry(t, entry);
            entry.exit();
            entryThreadLocal.remove();
        }
    }

}
