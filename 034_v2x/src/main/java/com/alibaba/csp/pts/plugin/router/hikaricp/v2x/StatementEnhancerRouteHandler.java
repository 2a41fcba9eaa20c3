/*
 * Rewrites the SQL text of intercepted statement calls before they run. It builds a JDBC context
 * from the statement and its connection and passes the SQL through the shared filter chain. The
 * result goes back into the call's first argument and is also recorded on the statement's attached
 * field. Only the before advice does any work.
 */
package com.alibaba.csp.pts.plugin.router.hikaricp.v2x;

import com.alibaba.csp.pts.config.manager.RouteConfigManager;
import com.alibaba.csp.pts.model.exception.PtsBlockException;
import com.alibaba.csp.pts.plugin.common.jdbc.StatementAttachedField;
import com.alibaba.csp.pts.plugin.common.jdbc.filter.JdbcContext;
import com.alibaba.csp.pts.plugin.common.jdbc.filter.JdbcFilterChain;
import com.alibaba.csp.pts.tracer.TestBagEnum;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.taobao.csp.ahas.service.bridge.aop.field.PTSFieldAccessor;
import com.taobao.csp.ahas.service.bridge.aop.plugin.EnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class StatementEnhancerRouteHandler implements EnhancerHandler {
    private final static Logger LOGGER = LoggerFactory.getLogger(StatementEnhancerRouteHandler.class);


    @Override
    public boolean accept(InvokeEvent invokeEvent) {
        // Every matched call is handed on to beforeAdvice.
        return true;
    }

    @Override
    public void beforeAdvice(InvokeEvent invokeEvent) {
        // The method returns at once unless data checking is on or the current trace carries the
        // REDIRECT test bag; either one is enough.
        if (!RouteConfigManager.enableDataCheck() && !TracerFactory.getTracer().hasTestBag(TestBagEnum.REDIRECT)) {
            return;
        }

        // These casts rely on the pointcut matching only statement methods whose first argument is
        // the SQL String.
        Statement statement = (Statement) invokeEvent.getTarget();
        String sqlStatement = (String) invokeEvent.getMethodArg(0);

        try {
            Connection connection = statement.getConnection();
            JdbcContext context = JdbcContext.createInstance(connection, statement);
            sqlStatement = JdbcFilterChain.getInstance().beforeExecute(context, sqlStatement);
            // Writing the argument back makes the intercepted method run the filtered SQL instead
            // of the caller's original text.
            invokeEvent.setMethodArg(0, sqlStatement);

            // If the statement has no attached field, it still gets the rewritten argument; only
            // the recording step is skipped.
            StatementAttachedField statementAttachedField = PTSFieldAccessor.getFieldValue(statement, StatementAttachedField.class);
            if (null != statementAttachedField) {
                // addBatch only queues SQL: the initializer's advice, which runs after this one,
                // queues the rewritten argument itself.
                if (!"addBatch".equals(invokeEvent.getMethodName())) {
                    statementAttachedField.setSqlStatement(sqlStatement, true);
                }
            }
        } catch (SQLException e) {
            // The checked SQLException is wrapped because this advice declares no checked
            // exceptions.
            throw new PtsBlockException(e);
        }
    }

    @Override
    public void afterAdvice(InvokeEvent invokeEvent, Object retObj) {
    }

    @Override
    public void throwAdvice(InvokeEvent invokeEvent, Throwable throwable) {
    }
}
