/*
 * A Druid filter that runs SqlSecurityChecker on SQL before it is executed, converted by
 * nativeSQL, or added to a batch, but only while both the agent switch and the data-check switch
 * in RouteConfigManager are on. Every hook funnels into the three-argument checkStatement. It
 * resolves JdbcInfo from the connection's endpoint string through DruidTracingAdapter and
 * JdbcRouteRuleCache, copies the statement's bound parameter values in index order, and passes
 * SQL, parameters and JdbcInfo to the checker. A failure while resolving connection info surfaces
 * as PtsBlockException, so the SQL call fails instead of skipping the check.
 */
package com.alibaba.csp.pts.plugin.common.druid;

import com.alibaba.csp.pts.config.manager.RouteConfigManager;
import com.alibaba.csp.pts.model.exception.PtsBlockException;
import com.alibaba.csp.pts.plugin.common.jdbc.JdbcRouteRuleCache;
import com.alibaba.csp.pts.plugin.common.sql.SqlSecurityChecker;
import com.alibaba.csp.pts.util.jdbc.JdbcInfo;
import com.alibaba.druid.filter.FilterChain;
import com.alibaba.druid.filter.FilterEventAdapter;
import com.alibaba.druid.proxy.jdbc.ConnectionProxy;
import com.alibaba.druid.proxy.jdbc.JdbcParameter;
import com.alibaba.druid.proxy.jdbc.PreparedStatementProxy;
import com.alibaba.druid.proxy.jdbc.StatementProxy;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

/**
 * 用于执行 SQL 的安全检查
 *
 */
public class DruidSecurityCheckFilter extends FilterEventAdapter {

    private static Logger LOGGER = LoggerFactory.getLogger(DruidSecurityCheckFilter.class);

    /**
     * Shared instance handed out by getInstance; the public constructor still allows separate
     * instances.
     */
    private static final DruidSecurityCheckFilter INSTANCE = new DruidSecurityCheckFilter();

    public static DruidSecurityCheckFilter getInstance(){
        return INSTANCE;
    }

    public DruidSecurityCheckFilter() {
    }

    @Override
    public String connection_nativeSQL(FilterChain chain, ConnectionProxy connection, String sql) throws SQLException {
        // The check runs before the chain is called, so if the checker throws, the SQL is never
        // converted.
        checkStatement(connection, sql);
        return super.connection_nativeSQL(chain, connection, sql);
    }

    public void preparedStatement_addBatch(FilterChain chain, PreparedStatementProxy statement) throws SQLException {
        // Checks the prepared SQL together with the parameters bound at this moment, which are the
        // values this batch entry will carry.
        checkStatement(statement, statement.getSql());
        chain.preparedStatement_addBatch(statement);
    }

    /**
     * Checks each SQL text as it is added to a plain statement batch.
     */
    @Override
    public void statement_addBatch(FilterChain chain, StatementProxy statement, String sql) throws SQLException {
        checkStatement(statement, sql);
        chain.statement_addBatch(statement, sql);
    }

    @Override
    protected void statementExecuteQueryBefore(StatementProxy statement, String sql) {
        super.statementExecuteQueryBefore(statement, sql);
        // The super call runs first, then the check; the statement is still unexecuted when the
        // check runs.
        checkStatement(statement, sql);
    }

    @Override
    protected void statementExecuteUpdateBefore(StatementProxy statement, String sql) {
        super.statementExecuteUpdateBefore(statement, sql);
        checkStatement(statement, sql);
    }

    @Override
    protected void statementExecuteBefore(StatementProxy statement, String sql) {
        super.statementExecuteBefore(statement, sql);
        checkStatement(statement, sql);
    }

    @Override
    protected void statementExecuteBatchBefore(StatementProxy statement) {
        super.statementExecuteBatchBefore(statement);
        // A batch execute has no single SQL text, so the checker receives null SQL plus whatever
        // parameters are currently bound.
        checkStatement(statement, null);
    }

    protected void checkStatement(StatementProxy statement, String sqlStatement) {
        // The connection comes from the statement so that both the JDBC info and the bound
        // parameters can be gathered.
        checkStatement(statement.getConnectionProxy(), statement, sqlStatement);
    }

    protected void checkStatement(ConnectionProxy connection, String sqlStatement) {
        // With no statement there are no parameters, so the checker gets an empty list.
        checkStatement(connection,null, sqlStatement);
    }

    protected void checkStatement(ConnectionProxy connection, StatementProxy statement, String sqlStatement) {
        // Both switches must be on; otherwise no URL parsing or parameter copying happens at all.
        if (!RouteConfigManager.enableAgent()) {
            return;
        }
        if (!RouteConfigManager.enableDataCheck()) {
            return;
        }
        JdbcInfo jdbcInfo = parseJdbcInfo(connection);
        // An empty list, never null, is passed when there is no statement or it has no parameters.
        List<Object> parameters = new ArrayList<Object>();
        if (statement != null) {
            // Parameters are read by index from 0 to size minus one, so three bound values arrive
            // as a three-element list in binding order.
            for (int i = 0; i < statement.getParametersSize(); i++) {
                JdbcParameter parameter = statement.getParameter(i);
                parameters.add(parameter.getValue());
            }
        }
        SqlSecurityChecker.check(sqlStatement, parameters, jdbcInfo);
    }

    protected JdbcInfo parseJdbcInfo(ConnectionProxy connection){
        try {
            // This is the shortened form from SqlUtil.getJdbcShortUrl, not the raw URL the
            // variable name suggests.
            String rawJdbcUrl = DruidTracingAdapter.getRpcEndpoint(connection);
            return JdbcRouteRuleCache.parseJdbcInfo(rawJdbcUrl);
        }catch (Exception e){
            // Any exception, including one from parsing, is wrapped; since the method declares no
            // throws clause, PtsBlockException must be unchecked.
            throw new PtsBlockException(e);
        }
    }
}
