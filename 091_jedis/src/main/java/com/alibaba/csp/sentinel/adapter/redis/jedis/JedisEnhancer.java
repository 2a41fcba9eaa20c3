/*
 * Wraps each intercepted Jedis method in a Sentinel outbound async entry and rejects blocked calls
 * with a Jedis exception. beforeAdvice turns the method and its arguments into a command, opens
 * the entry and keeps it in a thread-local. afterAdvice or throwAdvice, run later on the same
 * thread, closes that entry. If no command is built or the call is blocked, nothing is stored, so
 * the after hooks do nothing.
 */
package com.alibaba.csp.sentinel.adapter.redis.jedis;

import com.alibaba.csp.sentinel.AsyncEntry;
import com.alibaba.csp.sentinel.EntryType;
import com.alibaba.csp.sentinel.SphU;
import com.alibaba.csp.sentinel.Tracer;
import com.alibaba.csp.sentinel.slots.block.BlockException;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;
import com.taobao.csp.ahas.service.bridge.exception.InterruptProcessException;

import java.lang.reflect.Method;

/**
 * Jedis 切面实现
 *
 */
public class JedisEnhancer implements Enhancer {

    /**
     * Holds the open entry from beforeAdvice to the matching after hook; it is cleared each time
     * so a later call on the same thread never sees an old entry.
     */
    private final ThreadLocal<AsyncEntry> entryThreadLocal = new ThreadLocal<AsyncEntry>();
    /**
     * Static, so one rejection exception is built lazily and then shared by every instance and
     * every blocked call.
     */
    private static Throwable throwable;

    @Override
    public void beforeAdvice(InvokeEvent event) throws Exception {
        Method method = event.getMethod();
        // Enum valueOf throws IllegalArgumentException when the method name matches no constant; a
        // null command means the call is left unguarded.
        JedisUtils.JedisCommand jedisCommand = JedisMethodEnum.valueOf(method.getName()).getJedisCommand(method, event.getMethodArgs());
        if (jedisCommand == null) {
            return;
        }
        try {
            AsyncEntry entry = null;
            // With both keys and values they go in as one two-element args array; otherwise
            // whichever is present is passed alone, and with neither only the name and the fixed
            // value 5 are used.
            if (jedisCommand.keys != null && jedisCommand.values != null) {
                entry = SphU.asyncEntry(jedisCommand.name, 5, EntryType.OUT, new Object[] { jedisCommand.keys, jedisCommand.values });
            } else if (jedisCommand.values != null) {
                entry = SphU.asyncEntry(jedisCommand.name, 5, EntryType.OUT, jedisCommand.values);
            } else if (jedisCommand.keys != null) {
                entry = SphU.asyncEntry(jedisCommand.name, 5, EntryType.OUT, jedisCommand.keys);
            } else {
                entry = SphU.asyncEntry(jedisCommand.name, 5, EntryType.OUT);
            }
            entryThreadLocal.set(entry);
        } catch (BlockException e) {
            // Loaded through the intercepted call's class loader so the Jedis exception type
            // matches the caller's own.
            if (throwable == null) {
                // 通过反射构造 JedisException，并去掉堆栈
                throwable = (Throwable) Class.forName("redis.clients.jedis.exceptions.JedisException", true, event.getClassLoader()).getConstructor(String.class).newInstance("SentinelBlockException");
                throwable.setStackTrace(new StackTraceElement[0]);
            }
            // Throws the shared exception to the caller so the Redis command is not run.
            InterruptProcessException.throwThrowsImmediately(throwable);
        }
    }

    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) throws Exception {
        AsyncEntry entry = entryThreadLocal.get();
        if (entry != null) {
            entry.exit();
            entryThreadLocal.remove();
        }
    }

    @Override
    public void throwAdvice(InvokeEvent event, Throwable t) throws Exception {
        AsyncEntry entry = entryThreadLocal.get();
        if (entry != null) {
            // Records the failure on the entry before it exits, so Sentinel counts this call as an
            // error.
            Tracer.traceEntry(t, entry);
            entry.exit();
            entryThreadLocal.remove();
        }
    }

}
