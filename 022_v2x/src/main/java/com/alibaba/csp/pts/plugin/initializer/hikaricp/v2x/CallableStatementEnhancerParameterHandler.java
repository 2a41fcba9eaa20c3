/*
 * Mirrors a callable statement's bind values and batch actions in a StatementAttachedField
 * attached to the statement itself. Only beforeAdvice does work: it fetches or creates that field,
 * then dispatches on the method name. clearBatch, addBatch and clearParameters map to the matching
 * field operations. Every other method is treated as a setter whose first argument is an index or
 * a name and whose second argument is the value.
 */
package com.alibaba.csp.pts.plugin.initializer.hikaricp.v2x;

import com.alibaba.csp.pts.plugin.common.jdbc.StatementAttachedField;
import com.alibaba.csp.pts.plugin.common.jdbc.filter.JdbcParameter;
import com.taobao.csp.ahas.service.bridge.aop.field.PTSFieldAccessor;
import com.taobao.csp.ahas.service.bridge.aop.plugin.EnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class CallableStatementEnhancerParameterHandler implements EnhancerHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(CallableStatementEnhancerParameterHandler.class);

    @Override
    public boolean accept(InvokeEvent event) {
        return true;
    }

    @Override
    public void beforeAdvice(InvokeEvent event) {
        Object target = event.getTarget();

        StatementAttachedField attachedField = (StatementAttachedField) PTSFieldAccessor.getFieldValue(target, StatementAttachedField.class);
        // On the first call for a statement, a new field is attached, so later calls on the same
        // statement update the same record.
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
            // parameters may be set by index or by name
            Object firstArg = event.getMethodArg(0);
            // For example, setString(2, "x") records index 2 with "x", and setString("id", "x")
            // records name "id". A first argument of any other type records nothing.
            if (Integer.class.isInstance(firstArg)) {
                int index = (Integer) event.getMethodArg(0);
                Object value = event.getMethodArg(1);
                attachedField.addParameter(new JdbcParameter(index, value));

            } else if (String.class.isInstance(firstArg)) {
                String name = (String) event.getMethodArg(0);
                Object value = event.getMethodArg(1);
                attachedField.addParameter(new JdbcParameter(name, value));
            }
        }
    }

    /**
     * Parameters are recorded before the call, so they stay recorded even if the setter then
     * throws.
     */
    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) {
    }

    @Override
    public void throwAdvice(InvokeEvent event, Throwable throwable) {
    }
}
