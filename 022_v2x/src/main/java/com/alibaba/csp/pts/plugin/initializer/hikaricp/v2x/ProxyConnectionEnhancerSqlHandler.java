/*
 * After prepareStatement or prepareCall returns, marks the new statement as not poolable. It then
 * stores the prepared SQL in the StatementAttachedField attached to that statement, creating the
 * field if it is absent. The parameter handlers later add bind values to that same field as
 * setters run on the statement.
 */
package com.alibaba.csp.pts.plugin.initializer.hikaricp.v2x;

import com.alibaba.csp.pts.plugin.common.jdbc.StatementAttachedField;
import com.taobao.csp.ahas.service.bridge.aop.field.PTSFieldAccessor;
import com.taobao.csp.ahas.service.bridge.aop.plugin.EnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;
import com.taobao.csp.third.org.apache.commons.lang3.StringUtils;

import java.sql.Statement;

import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class ProxyConnectionEnhancerSqlHandler implements EnhancerHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProxyConnectionEnhancerSqlHandler.class);

    @Override
    public boolean accept(InvokeEvent event) {
        return true;
    }

    @Override
    public void beforeAdvice(InvokeEvent event) {

    }

    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) {
        // 修改 returnValue statement
        if (returnValue != null) {
            // If turning off pooling fails, the failure is logged and skipped, so the SQL is still
            // recorded.
            try {
                Statement statement = (Statement) returnValue;
                statement.setPoolable(false);

            } catch (Exception e) {
                LOGGER.warn("failed update poolable to false, " + e.getMessage(), e);
            }
        }

        // Argument 0 is the SQL text. A null or empty string ends here with nothing attached.
        String sqlStatement = (String) event.getMethodArg(0);
        if (StringUtils.isEmpty(sqlStatement)) {
            return;
        }

        StatementAttachedField attachedField = (StatementAttachedField) PTSFieldAccessor.getFieldValue(returnValue, StatementAttachedField.class);
        if (attachedField == null) {
            attachedField = new StatementAttachedField();
            PTSFieldAccessor.setFieldValue(returnValue, attachedField);
        }
        // Passes false, whereas StatementEnhancerSqlHandler passes true when it records SQL.
        attachedField.setSqlStatement(sqlStatement, false);

    }

    @Override
    public void throwAdvice(InvokeEvent event, Throwable throwable) {
    }
}
