/*
 * Wraps each intercepted MySQL SQL execution in a Sentinel async entry. beforeAdvice works out the
 * SQL text and opens the entry, then keeps it in a thread-local slot. afterAdvice or throwAdvice
 * on the same thread closes it. A blocked call ends as an SQLException before the driver runs the
 * query.
 */
package com.alibaba.csp.sentinel.plugin.mysql.cj;

import com.alibaba.csp.sentinel.AsyncEntry;
import com.alibaba.csp.sentinel.EntryType;
import com.alibaba.csp.sentinel.SphU;
import com.alibaba.csp.sentinel.Tracer;
import com.alibaba.csp.sentinel.slots.block.BlockException;
import com.alibaba.csp.sentinel.util.StringUtil;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;
import com.taobao.csp.ahas.service.bridge.exception.InterruptProcessException;
import com.taobao.csp.ahas.service.bridge.util.DbPluginUtils;
import com.taobao.csp.ahas.service.bridge.util.ReflectUtil;

import java.sql.SQLException;

/**
 * MySql cj 驱动 SQL 执行增强
 */
public class NativeSessionEnhancer implements Enhancer {

    /**
     * Holds the entry from beforeAdvice until the closing advice on the same thread. Removing it
     * there keeps a later call from exiting a stale entry.
     */
    private final ThreadLocal<AsyncEntry> entryThreadLocal = new ThreadLocal<AsyncEntry>();

    @Override
    public void beforeAdvice(InvokeEvent event) throws Exception {
        Object[] methodArguments = event.getMethodArgs();
        ClassLoader classLoader = event.getClassLoader();
        Object callingQuery = methodArguments[0];
        // With no query object nothing is stored, so the after and throw advice find no entry and
        // do nothing.
        if (callingQuery == null) {
            return;
        }
        String sql = (String) methodArguments[1];
        boolean isPreparedStatement = ReflectUtil
            .isAssignableFrom(classLoader, callingQuery.getClass(), "com.mysql.cj.jdbc.ClientPreparedStatement");
        // For a ClientPreparedStatement, the SQL comes from its getPreparedSql method instead of
        // the second argument.
        if (isPreparedStatement) {
            sql = (String) ReflectUtil.invokeMethod(callingQuery, "getPreparedSql", new Object[0], true);
        }
        if (shouldRecordSql(sql)) {
            sql = DbPluginUtils.cleanSql(sql);
            try {
                // 4: DB/SQL resource type
                AsyncEntry entry = SphU.asyncEntry(sql, 4, EntryType.OUT);
                entryThreadLocal.set(entry);
            } catch (BlockException ex) {
                // When blocked, no entry is stored and the caller receives an SQLException in
                // place of the query result.
                InterruptProcessException.throwThrowsImmediately(new SQLException("SentinelBlockException"));
            }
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
            // The exception is traced before exit so that it is counted against this resource.
            Tracer.traceEntry(t, entry);
            entry.exit();
            entryThreadLocal.remove();
        }
    }

    private boolean shouldRecordSql(String sql) {
        // Blank SQL and SQL containing "mysql-connector" create no entry, so such calls pass
        // through unguarded.
        return StringUtil.isNotBlank(sql) && !sql.contains("mysql-connector");
    }

}
