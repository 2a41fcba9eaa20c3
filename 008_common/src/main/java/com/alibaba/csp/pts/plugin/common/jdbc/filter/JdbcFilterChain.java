/*
 * Singleton that runs both JDBC filters in a fixed order before a statement executes: the security
 * check first, then shadow-table rewriting, whose SQL is returned to the caller.
 */
package com.alibaba.csp.pts.plugin.common.jdbc.filter;

import java.sql.SQLException;

import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class JdbcFilterChain {
    private static final Logger LOGGER = LoggerFactory.getLogger(JdbcFilterChain.class);

    private static final JdbcFilterChain INSTANCE = new JdbcFilterChain();

    public static JdbcFilterChain getInstance() {
        return INSTANCE;
    }

    private final JdbcFilter shadowTableFilter = new JdbcShadowTableFilter();
    private final JdbcFilter securityCheckFilter = new JdbcSecurityCheckFilter();

    private JdbcFilterChain() {
    }

    public void beforeExecute(JdbcContext ctx) throws SQLException {
        // Passing null makes the security check read the SQL from the context, while the
        // shadow-table filter hands the null back unchanged, so this overload only checks.
        beforeExecute(ctx, null);
    }

    /**
     * 先做安全校验，再返回 {@link #shadowTableFilter} 处理后的sql
     * @param ctx
     * @param sqlStatement
     * @return
     * @throws SQLException
     */
    public String beforeExecute(JdbcContext ctx, String sqlStatement) throws SQLException {
        // This filter always returns null, and its result is discarded.
        securityCheckFilter.beforeExecute(ctx, sqlStatement);
        return shadowTableFilter.beforeExecute(ctx, sqlStatement);
    }
}
