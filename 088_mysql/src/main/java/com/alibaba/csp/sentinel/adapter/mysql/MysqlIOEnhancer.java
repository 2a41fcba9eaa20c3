/*
 * Wraps each MySQL driver query call in a Sentinel async entry. beforeAdvice works out the SQL
 * text, skips connector housekeeping statements, cleans the text with DbPluginUtils.cleanSql and
 * enters a resource named by it. afterAdvice or throwAdvice then exits that entry on the same
 * thread, and throwAdvice records the error first.
 */
package com.alibaba.csp.sentinel.adapter.mysql;

import com.alibaba.csp.sentinel.AsyncEntry;
import com.alibaba.csp.sentinel.EntryType;
import com.alibaba.csp.sentinel.SphU;
import com.alibaba.csp.sentinel.Tracer;
import com.alibaba.csp.sentinel.slots.block.BlockException;
import com.alibaba.csp.sentinel.util.StringUtil;
import com.taobao.csp.ahas.middleware.logger.Logger;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;
import com.taobao.csp.ahas.service.bridge.exception.InterruptProcessException;
import com.taobao.csp.ahas.service.bridge.logger.LoggerInit;
import com.taobao.csp.ahas.service.bridge.util.DbPluginUtils;
import com.taobao.csp.ahas.service.bridge.util.ReflectUtil;

import java.sql.SQLException;

public class MysqlIOEnhancer implements Enhancer {

    /**
     * Holds the entry from beforeAdvice until the after or throw advice of the same call. It stays
     * empty when the call was skipped, filtered or blocked, so those advices then do nothing;
     * remove() stops a reused thread from seeing an old entry.
     */
    private final ThreadLocal<AsyncEntry> entryThreadLocal = new ThreadLocal<AsyncEntry>();

    private static final Logger LOGGER = LoggerInit.LOGGER;

    @Override
    public void beforeAdvice(InvokeEvent event) throws Exception {
        Object[] methodArguments = event.getMethodArgs();
        ClassLoader classLoader = event.getClassLoader();
        // Only the ten-argument call is handled: the statement is read at index 0 and the raw
        // query at index 1. Any other call is only logged and runs without an entry.
        if (methodArguments != null && methodArguments.length == 10) {
            Object statement = methodArguments[0];
            Object query = methodArguments[1];
            Object catalog = methodArguments[8];
            String sql = "";
            boolean isPreparedStatement = false;
            if (statement != null) {
                isPreparedStatement = ReflectUtil.isAssignableFrom(classLoader, statement.getClass(),
                    "com.mysql.jdbc.PreparedStatement");
            }
            // For a prepared statement the SQL comes from its getPreparedSql method instead of the
            // query argument.
            if (isPreparedStatement) {
                sql = (String)ReflectUtil.invokeMethod(statement, "getPreparedSql", new Object[] {}, false);
            } else {
                sql = (String)query;
            }
            if (!shouldRecordSql(sql)) {
                return;
            }
            // Filtering runs on the raw text before cleanSql, so the prefix checks see the SQL
            // exactly as the driver passed it.
            sql = DbPluginUtils.cleanSql(sql);
            try {
                // 4: SQL resource type
                AsyncEntry entry = SphU.asyncEntry(sql, 4, EntryType.OUT);
                entryThreadLocal.set(entry);
            } catch (BlockException ex) {
                // A blocked call stores no entry and is reported as a SQLException with the
                // message SentinelBlockException through InterruptProcessException.
                InterruptProcessException.throwThrowsImmediately(new SQLException("SentinelBlockException"));
            }
        } else {
            LOGGER.info("The necessary parameters is null or length is not equal 10, {}",
                new Object[] {methodArguments != null ? methodArguments.length : null});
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
            // Records t on the entry before exiting it.
            Tracer.traceEntry(t, entry);
            entry.exit();
            entryThreadLocal.remove();
        }
    }

    // Skips blank SQL and the connector's own session/setup statements.
    private boolean shouldRecordSql(String sql) {
        boolean result = false;
        // The prefix checks are case-sensitive: 'SET NAMES utf8' is skipped, but 'set names utf8'
        // is recorded. The contains checks match anywhere in the text.
        if (StringUtil.isNotBlank(sql) && !sql.contains("mysql-connector")
            && !sql.contains("@@session.transaction") && !sql.startsWith("SET autocommit")
            && !sql.startsWith("set session") && !sql.startsWith("SET character_set_results")
            && !sql.startsWith("SET NAMES")) {
            result = true;
        }
        return result;
    }
}
