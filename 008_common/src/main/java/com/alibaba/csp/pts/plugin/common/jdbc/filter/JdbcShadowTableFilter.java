/*
 * Rewrites table names in SQL to their shadow counterparts for load-test traffic. This happens
 * only when the agent is enabled, the current trace carries the REDIRECT test bag, and the
 * connection's URL maps to a table-route rule in JdbcRouteRuleCache. The rule and the database
 * type from Druid's JdbcUtils then go to SqlTableReplacer. Otherwise the SQL is returned
 * unchanged.
 */
package com.alibaba.csp.pts.plugin.common.jdbc.filter;

import com.alibaba.csp.pts.config.manager.RouteConfigManager;
import com.alibaba.csp.pts.model.config.route.sql.route.SqlTableRouteRule;
import com.alibaba.csp.pts.model.exception.PtsBlockException;
import com.alibaba.csp.pts.plugin.common.jdbc.JdbcRouteRuleCache;
import com.alibaba.csp.pts.plugin.common.sql.SqlTableReplacer;
import com.alibaba.csp.pts.tracer.TestBagEnum;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.util.sql.SqlUtil;
import com.taobao.csp.third.org.apache.commons.lang3.StringUtils;

import java.sql.SQLException;

import pts.shade.com.alibaba.druid.util.JdbcUtils;
import pts.shade.io.opentracing.Span;
import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class JdbcShadowTableFilter implements JdbcFilter {
    private static Logger LOGGER = LoggerFactory.getLogger(JdbcShadowTableFilter.class);

    @Override
    public String beforeExecute(JdbcContext context, String sqlStatement) throws SQLException {
        // Null or empty SQL, as sent by JdbcFilterChain's single-argument overload, is passed back
        // untouched.
        if (StringUtils.isEmpty(sqlStatement)) {
            return sqlStatement;
        }

        return replaceTableName(context, sqlStatement);
    }

    private String replaceTableName(JdbcContext context, String sqlStatement) {
        if (!RouteConfigManager.enableAgent()) {
            return sqlStatement;
        }

        // Logged before the test-bag check, so debug output covers all SQL while the agent is on,
        // not only redirected traffic.
        printDebugInfo(sqlStatement, "before");

        if (!TracerFactory.getTracer().hasTestBag(TestBagEnum.REDIRECT)) {
            return sqlStatement;
        }

        // Any failure while resolving the rule or rewriting becomes a PtsBlockException carrying
        // the original SQL, rather than falling back to that SQL.
        try {
            if (!JdbcRouteRuleCache.getInstance().isShadowTableEnabled(context.getJdbcUrl())) {
                return sqlStatement;
            }

            SqlTableRouteRule rule = JdbcRouteRuleCache.getInstance().getSqlRouteRule(context.getJdbcUrl());
            // With null as the driver class name, Druid infers the database type from the URL
            // alone.
            String dbType = JdbcUtils.getDbType(context.getJdbcUrl(), null);
            String newSqlStatement = SqlTableReplacer.replace(dbType, sqlStatement, rule);
            printDebugInfo(newSqlStatement, "after");
            return newSqlStatement;
        } catch (Exception e) {
            throw new PtsBlockException("replace table failed, sql = " + sqlStatement, e);
        }
    }

    private void printDebugInfo(String sql, String event) {
        if ( !LOGGER.isDebugEnabled() ) {
            return;
        }

        // Every Throwable is swallowed so that debug logging cannot interrupt SQL execution.
        try {
            Span span = TracerFactory.getTracer().currentSpan();
            String traceId = TracerFactory.getTracer().getTraceId(span);
            String testBag = TracerFactory.getTracer().getTestBag(span);
            LOGGER.debug("[traceId={}] [t={}] {} = {}", traceId, testBag, event, SqlUtil.format(sql));
        } catch (Throwable t) {
            // nothing to do
        }
    }
}
