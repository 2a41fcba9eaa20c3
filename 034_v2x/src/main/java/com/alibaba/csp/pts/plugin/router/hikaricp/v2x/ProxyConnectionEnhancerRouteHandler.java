/*
 * Before an intercepted connection method runs, passes the SQL string in its first argument
 * through JdbcFilterChain and writes the result back as the argument. This step runs when data
 * checking is enabled or the REDIRECT test bag is present. Afterwards, the first argument is
 * recorded on the returned object in a StatementAttachedField, for any non-null result whose first
 * argument is non-empty.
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
import com.taobao.csp.third.org.apache.commons.lang3.StringUtils;

import java.sql.Connection;
import java.sql.SQLException;

import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class ProxyConnectionEnhancerRouteHandler implements EnhancerHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(ProxyConnectionEnhancerRouteHandler.class);

    @Override
    public boolean accept(InvokeEvent invokeEvent) {
        return true;
    }

    @Override
    public void beforeAdvice(InvokeEvent invokeEvent) {
        if (!RouteConfigManager.enableDataCheck() && !TracerFactory.getTracer().hasTestBag(TestBagEnum.REDIRECT)) {
            return;
        }

        Connection connection = (Connection) invokeEvent.getTarget();
        // Assumes the intercepted method takes the SQL text as its first argument; a non-String
        // first argument fails this cast.
        String sqlStatement = (String) invokeEvent.getMethodArg(0);

        try {
            JdbcContext jdbcContext = JdbcContext.createInstance(connection);
            sqlStatement = JdbcFilterChain.getInstance().beforeExecute(jdbcContext, sqlStatement);

            // Replacing the argument makes the original method receive the filtered SQL.
            // afterAdvice later reads argument 0 from this same event.
            invokeEvent.setMethodArg(0, sqlStatement);

        } catch (SQLException throwables) {
            throw new PtsBlockException(throwables);
        }
    }

    @Override
    public void afterAdvice(InvokeEvent invokeEvent, Object returnValue) {
        // The after step has no REDIRECT or data-check condition, so it runs for every non-null
        // result.
        if (returnValue == null) {
            return;
        }

        String sqlStatement = (String) invokeEvent.getMethodArg(0);
        if (StringUtils.isEmpty(sqlStatement)) {
            return;
        }

        // Reuses a field already attached to the returned object; otherwise it creates one and
        // attaches it, so the SQL travels with that object.
        StatementAttachedField field = (StatementAttachedField) PTSFieldAccessor.getFieldValue(returnValue, StatementAttachedField.class);
        if (field == null) {
            field = new StatementAttachedField();
            PTSFieldAccessor.setFieldValue(returnValue, field);
        }

        field.setSqlStatement(sqlStatement, true);
    }

    @Override
    public void throwAdvice(InvokeEvent invokeEvent, Throwable throwable) {

    }
}
