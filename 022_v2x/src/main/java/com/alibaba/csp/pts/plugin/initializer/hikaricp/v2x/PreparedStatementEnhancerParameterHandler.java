/*
 * Mirrors a prepared statement's bind values and batch actions into a StatementAttachedField
 * attached to the statement, updating it before each intercepted call runs. clearBatch, addBatch
 * and clearParameters map to the matching field operations. Every other matched method is handled
 * as a setter keyed by position.
 */
package com.alibaba.csp.pts.plugin.initializer.hikaricp.v2x;

import com.alibaba.csp.pts.plugin.common.jdbc.StatementAttachedField;
import com.alibaba.csp.pts.plugin.common.jdbc.filter.JdbcParameter;
import com.taobao.csp.ahas.service.bridge.aop.field.PTSFieldAccessor;
import com.taobao.csp.ahas.service.bridge.aop.plugin.EnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class PreparedStatementEnhancerParameterHandler implements EnhancerHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(PreparedStatementEnhancerParameterHandler.class);

    @Override
    public boolean accept(InvokeEvent event) {
        return true;
    }

    @Override
    public void beforeAdvice(InvokeEvent event) {
        Object target = event.getTarget();

        StatementAttachedField attachedField = (StatementAttachedField) PTSFieldAccessor.getFieldValue(target, StatementAttachedField.class);
        // A statement intercepted for the first time gets a fresh field attached, so its later
        // calls accumulate on the same object.
        if (attachedField == null) {
            attachedField = new StatementAttachedField();
            PTSFieldAccessor.setFieldValue(target, attachedField);
        }

        if ("clearBatch".equals(event.getMethodName())) {
            // clearBatch
            attachedField.clearBatchParameters();

        } else if ("addBatch".equals(event.getMethodName())) {
            // addBatch
            attachedField.addBatchParameter();

        } else if ("clearParameters".equals(event.getMethodName())) {
            // clear parameters; the batch is kept, as JDBC keeps it
            attachedField.clearParameters();

        } else {
            // Argument 0 is unboxed as the position without a type check, leaning on the
            // pointcut's int parameter match. For example, setInt(3, 7) records position 3 with
            // value 7.
            int index = (Integer) event.getMethodArg(0);
            Object value = event.getMethodArg(1);
            attachedField.addParameter(new JdbcParameter(index, value));
        }
    }

    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) {
    }

    @Override
    public void throwAdvice(InvokeEvent event, Throwable throwable) {
    }
}
