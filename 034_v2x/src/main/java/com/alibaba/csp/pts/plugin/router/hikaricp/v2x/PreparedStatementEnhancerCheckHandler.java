/*
 * Before a Hikari proxy statement executes, builds a JdbcContext from the statement and its
 * connection and runs it through the shared JdbcFilterChain. This happens when data checking is
 * enabled or when the request carries the REDIRECT test bag.
 */
package com.alibaba.csp.pts.plugin.router.hikaricp.v2x;

import com.alibaba.csp.pts.config.manager.RouteConfigManager;
import com.alibaba.csp.pts.model.exception.PtsBlockException;
import com.alibaba.csp.pts.plugin.common.jdbc.filter.JdbcContext;
import com.alibaba.csp.pts.plugin.common.jdbc.filter.JdbcFilterChain;
import com.alibaba.csp.pts.tracer.TestBagEnum;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.taobao.csp.ahas.service.bridge.aop.plugin.EnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

import java.sql.SQLException;
import java.sql.Statement;

import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class PreparedStatementEnhancerCheckHandler implements EnhancerHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(PreparedStatementEnhancerCheckHandler.class);

    @Override
    public boolean accept(InvokeEvent invokeEvent) {
        return true;
    }

    @Override
    public void beforeAdvice(InvokeEvent invokeEvent) {
        // Skipped only when data checking is off and there is also no REDIRECT bag; either
        // condition on its own triggers the filter chain.
        if (!RouteConfigManager.enableDataCheck() && !TracerFactory.getTracer().hasTestBag(TestBagEnum.REDIRECT)) {
            return;
        }

        try {
            Statement statement = (Statement) invokeEvent.getTarget();
            JdbcContext jdbcContext = JdbcContext.createInstance(statement.getConnection(), statement);
            JdbcFilterChain.getInstance().beforeExecute(jdbcContext);
        } catch (SQLException throwables) {
            // A SQLException from getConnection or from the chain becomes an unchecked
            // PtsBlockException, which stops the execution.
            throw new PtsBlockException(throwables);
        }
    }

    @Override
    public void afterAdvice(InvokeEvent invokeEvent, Object o) {

    }

    @Override
    public void throwAdvice(InvokeEvent invokeEvent, Throwable throwable) {

    }
}
