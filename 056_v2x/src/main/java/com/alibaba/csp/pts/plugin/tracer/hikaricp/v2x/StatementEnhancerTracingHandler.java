/*
 * Traces each intercepted JDBC statement execution as a client span. Before-advice opens the span
 * and records the SQL operator as its API, adding pointcut, parameters, endpoint and SQL body only
 * when the span is sampled. After- and throw-advice then take the same span as the current span,
 * refresh the body from the SQL attached to the statement and close it with 200 or 500. The
 * closing advice relies on the before-advice having opened the span first.
 */
package com.alibaba.csp.pts.plugin.tracer.hikaricp.v2x;

import com.alibaba.csp.pts.model.constants.RpcTypes;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.ClientTracer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.BaseTracingEnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

import java.sql.Statement;

import pts.shade.io.opentracing.Span;
import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class StatementEnhancerTracingHandler extends BaseTracingEnhancerHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(StatementEnhancerTracingHandler.class);

    @Override
    public boolean accept(InvokeEvent event) {
        return true;
    }

    @Override
    public void beforeAdvice(InvokeEvent event) {
        ClientTracer clientTracer = TracerFactory.getClientTracer();
        Span span = clientTracer.clientSend(this);
        final Statement statement = (Statement) event.getTarget();
        // A plain statement's execute*(String) runs its argument; the others run the SQL attached
        // to the statement.
        String sqlStatement = event.getMethodArg(0);
        if (sqlStatement == null) {
            sqlStatement = StatementTracingAdaptor.getSqlStatement(statement);
        }
        // The API is set whether or not the span is sampled, unlike the details below.
        clientTracer.setRpcApi(span, RpcTypes.JDBC_CLIENT, StatementTracingAdaptor.getRpcApi(sqlStatement));
        if (clientTracer.isSampled(span)) {
            clientTracer.setPointcut(span, event.getPointcut());
            clientTracer.setRpcParam(span, StatementTracingAdaptor.getRpcParam(statement));
            clientTracer.setRpcEndpoint(span, StatementTracingAdaptor.getRpcEndpoint((Statement) event.getTarget()));
            clientTracer.setRpcBody(span, sqlStatement);
        }
    }

    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) {
        ClientTracer clientTracer = TracerFactory.getClientTracer();
        Span span = clientTracer.currentSpan();
        if (clientTracer.isSampled(span)) {
            Statement statement = (Statement) event.getTarget();
            String sqlStatement = StatementTracingAdaptor.getSqlStatement(statement);
            // Overwrites the body written before the call with the SQL attached to the statement.
            clientTracer.setRpcBody(span, sqlStatement);
        }
        // Called outside the sampling check so every span opened in beforeAdvice is finished.
        clientTracer.clientReceived(span, "200", this);
    }

    @Override
    public void throwAdvice(InvokeEvent event, Throwable throwable) {
        ClientTracer clientTracer = TracerFactory.getClientTracer();
        Span span = clientTracer.currentSpan();
        if (clientTracer.isSampled(span)) {
            Statement statement = (Statement) event.getTarget();
            String sqlStatement = StatementTracingAdaptor.getSqlStatement(statement);
            clientTracer.setRpcBody(span, sqlStatement);
        }
        clientTracer.setRpcException(span, throwable);
        clientTracer.clientReceived(span, "500", this);
    }
}
