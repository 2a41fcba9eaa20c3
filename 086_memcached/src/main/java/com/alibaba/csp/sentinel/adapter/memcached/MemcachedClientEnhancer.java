/*
 * Wraps intercepted Memcached client calls in Sentinel async entries. beforeAdvice parses the call
 * into a command, opens an outbound entry named after it with its keys and values as parameters,
 * and stores the entry per thread. afterAdvice or throwAdvice then closes that entry, and
 * throwAdvice records the exception first. Matched calls made while a guarded call is open on the
 * same thread only raise a depth counter, so only the outermost call is guarded and closed.
 */
package com.alibaba.csp.sentinel.adapter.memcached;

import com.alibaba.csp.sentinel.AsyncEntry;
import com.alibaba.csp.sentinel.EntryType;
import com.alibaba.csp.sentinel.SphU;
import com.alibaba.csp.sentinel.Tracer;
import com.alibaba.csp.sentinel.adapter.memcached.MemcachedClientUtils.MemcachedCommand;
import com.alibaba.csp.sentinel.slots.block.BlockException;
import com.taobao.csp.ahas.sentinel.api.SentinelBlockException;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;
import com.taobao.csp.ahas.service.bridge.exception.InterruptProcessException;

import java.lang.reflect.Method;

/**
 * @see net.spy.memcached.MemcachedClient
 */
public class MemcachedClientEnhancer implements Enhancer {

    /**
     * Async entry of the current thread's intercepted call, held until the call returns or throws.
     */
    private final ThreadLocal<AsyncEntry> entryThreadLocal = new ThreadLocal<AsyncEntry>();

    /**
     * Number of matched calls nested inside the current thread's guarded call.
     */
    private final ThreadLocal<Integer> nestedDepthThreadLocal = new ThreadLocal<Integer>();

    /**
     * One shared instance is thrown for every blocked call, so it carries no per-call detail.
     */
    private static final SentinelBlockException SENTINEL_BLOCK_EXCEPTION = new SentinelBlockException(
            "SentinelBlockException", MemcachedClientEnhancer.class);

    @Override
    public void beforeAdvice(InvokeEvent event) throws Exception {
        if (entryThreadLocal.get() != null) { // already inside a guarded call on this thread
            Integer depth = nestedDepthThreadLocal.get();
            nestedDepthThreadLocal.set(depth == null ? 1 : depth + 1);
            return;
        }
        Method method = event.getMethod();
        // valueOf works because the pointcut matches only method names that are constants of the
        // enum. A null command means the arguments matched no known form, so the call runs with no
        // entry.
        MemcachedCommand memcachedCommand = MemcachedClientMethodEnum.valueOf(method.getName()).getMemcachedCommand(event.getMethodArgs());
        if (memcachedCommand == null) {
            return;
        }

        try {
            AsyncEntry entry;
            // Parameters are passed as whole arrays. A cas call gives {keys, values} and a get
            // call gives {keys}, so parameter index 0 is the key array in both cases.
            if (memcachedCommand.keys != null && memcachedCommand.values != null) {
                entry = SphU.asyncEntry(memcachedCommand.name, EntryType.OUT, 1, new Object[]{memcachedCommand.keys, memcachedCommand.values});
            } else if (memcachedCommand.values != null) {
                entry = SphU.asyncEntry(memcachedCommand.name, EntryType.OUT, 1, new Object[]{memcachedCommand.values});
            } else if (memcachedCommand.keys != null) {
                entry = SphU.asyncEntry(memcachedCommand.name, EntryType.OUT, 1, new Object[]{memcachedCommand.keys});
            } else {
                entry = SphU.asyncEntry(memcachedCommand.name, EntryType.OUT);
            }
            entryThreadLocal.set(entry);
        } catch (BlockException e) {
            // A blocked call stores no entry, so there is nothing for a later advice to exit.
            InterruptProcessException.throwThrowsImmediately(SENTINEL_BLOCK_EXCEPTION);
        }
    }

    @Override
    public void afterAdvice(InvokeEvent event,Object returnObj) throws Exception {
        if (leaveNested()) {
            return;
        }
        AsyncEntry entry = entryThreadLocal.get();
        if (entry != null) {
            entry.exit();
            // The entry must be removed here, because a stale one would make the thread's next
            // call look nested and leave it unguarded.
            entryThreadLocal.remove();
        }
    }

    @Override
    public void throwAdvice(InvokeEvent event , Throwable t) throws Exception {
        if (leaveNested()) {
            return;
        }
        AsyncEntry entry = entryThreadLocal.get();
        if (entry != null) {
            // Records the exception on the entry before exit, so it is counted against this
            // resource.
            Tracer.traceEntry(t, entry);
            entry.exit();
            entryThreadLocal.remove();
        }
    }

    /**
     * Returns true when the completing call is nested and lowers the depth: depth 2 becomes 1, and
     * depth 1 is cleared. A null depth means the outermost call, which returns false.
     */
    private boolean leaveNested() {
        Integer depth = nestedDepthThreadLocal.get();
        if (depth == null) {
            return false;
        }
        if (depth > 1) {
            nestedDepthThreadLocal.set(depth - 1);
        } else {
            nestedDepthThreadLocal.remove();
        }
        return true;
    }
}
