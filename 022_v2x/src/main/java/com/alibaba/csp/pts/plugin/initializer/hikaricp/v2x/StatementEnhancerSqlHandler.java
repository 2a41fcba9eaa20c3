/*
 * Records, before each intercepted call on a plain statement, the SQL text in the
 * StatementAttachedField attached to that statement, creating the field on first use. clearBatch
 * empties the batch SQL list, and addBatch appends its SQL. Every other method is taken to carry
 * its SQL as argument 0, which replaces the current statement text.
 */
package com.alibaba.csp.pts.plugin.initializer.hikaricp.v2x;

import com.alibaba.csp.pts.plugin.common.jdbc.StatementAttachedField;
import com.taobao.csp.ahas.service.bridge.aop.field.PTSFieldAccessor;
import com.taobao.csp.ahas.service.bridge.aop.plugin.EnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class StatementEnhancerSqlHandler implements EnhancerHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(StatementEnhancerSqlHandler.class);

    @Override
    public boolean accept(InvokeEvent event) {
        return true;
    }

    @Override
    public void beforeAdvice(InvokeEvent event) {
        Object target = event.getTarget();

        StatementAttachedField attachedField = (StatementAttachedField) PTSFieldAccessor.getFieldValue(target, StatementAttachedField.class);
        // The first call on a statement attaches a fresh field, which later calls on the same
        // statement then share.
        if (attachedField == null) {
            attachedField = new StatementAttachedField();
            PTSFieldAccessor.setFieldValue(target, attachedField);
        }

        if ("clearBatch".equals(event.getMethodName())) {
            // clearBatch
            attachedField.clearBatchSqlStatement();

        } else if ("addBatch".equals(event.getMethodName())) {
            // addBatch
            String sql = (String) event.getMethodArg(0);
            // Each addBatch appends one SQL string, and clearBatch empties the list. The SQL of an
            // earlier execute is dropped, so executeBatch is seen with the batch's SQL.
            attachedField.setSqlStatement(null, true);
            attachedField.addBatchSqlStatement(sql);

        } else {
            String sql = (String) event.getMethodArg(0);
            // Passes true, as the addBatch branch does, whereas ProxyConnectionEnhancerSqlHandler
            // passes false when the statement is prepared.
            attachedField.setSqlStatement(sql, true);
        }
    }

    /**
     * SQL is recorded before the call runs, so it is kept even if the call throws.
     */
    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) {
    }

    @Override
    public void throwAdvice(InvokeEvent event, Throwable throwable) {
    }
}
