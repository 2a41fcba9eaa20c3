/*
 * Traces each intercepted MongoDB Connection call as a client span: beforeAdvice opens and labels
 * the span, then afterAdvice closes it with status "200", or throwAdvice records the exception and
 * closes it with "500". A barrier keyed by thread and event id guards both ends, so a call that
 * fails tryEnter starts no span and one that fails tryExit closes none. The intercepted method
 * name picks a CommandParser from the registry to supply the API label, parameters and database,
 * with placeholders when no parser matches.
 */
package com.alibaba.csp.pts.plugin.tracer.mongodb.v3x;

import com.alibaba.csp.pts.model.constants.RpcTypes;
import com.alibaba.csp.pts.plugin.common.mongo.parser.CommandParser;
import com.alibaba.csp.pts.plugin.common.mongo.parser.CustomCommandParser;
import com.alibaba.csp.pts.plugin.common.mongo.parser.DeleteCommandParser;
import com.alibaba.csp.pts.plugin.common.mongo.parser.GetMoreCommandParser;
import com.alibaba.csp.pts.plugin.common.mongo.parser.InsertCommandParser;
import com.alibaba.csp.pts.plugin.common.mongo.parser.QueryCommandParser;
import com.alibaba.csp.pts.plugin.common.mongo.parser.UpdateCommandParser;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.ClientTracer;
import com.mongodb.connection.Connection;
import com.mongodb.connection.ConnectionDescription;
import com.taobao.csp.ahas.service.bridge.aop.plugin.BaseTracingEnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.EnhancerBarrier;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;
import com.taobao.csp.third.org.apache.commons.lang3.StringUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import pts.shade.io.opentracing.Span;
import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

@SuppressWarnings("rawtypes")
public class ConnectionEnhancerTracingHandler extends BaseTracingEnhancerHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConnectionEnhancerTracingHandler.class);

    /**
     * Maps each parser's command name to the parser. Lookups use the intercepted method name, so
     * only methods whose name equals some getCommand() value get parsed output.
     */
    private Map<String, CommandParser> registry = new ConcurrentHashMap<>();
    private EnhancerBarrier barrier;

    public ConnectionEnhancerTracingHandler() {
        this.barrier = new EnhancerBarrier();
        // Register supported operations
        this.registry.put(InsertCommandParser.INSTANCE.getCommand(), InsertCommandParser.INSTANCE);
        this.registry.put(DeleteCommandParser.INSTANCE.getCommand(), DeleteCommandParser.INSTANCE);
        this.registry.put(UpdateCommandParser.INSTANCE.getCommand(), UpdateCommandParser.INSTANCE);
        this.registry.put(QueryCommandParser.INSTANCE.getCommand(), QueryCommandParser.INSTANCE);
        this.registry.put(GetMoreCommandParser.INSTANCE.getCommand(), GetMoreCommandParser.INSTANCE);
        this.registry.put(CustomCommandParser.INSTANCE.getCommand(), CustomCommandParser.INSTANCE);
    }

    @Override
    public boolean accept(InvokeEvent event) {
        // we will accept all mongodb invocations
        return true;
    }

    @Override
    public void beforeAdvice(final InvokeEvent event) {
        Thread thread = Thread.currentThread();
        if (!this.barrier.tryEnter(thread, event.getId())) {
            return;
        }
        ClientTracer clientTracer = TracerFactory.getClientTracer();
        // clientSend starts the span. The API label is set on every span, while the pointcut,
        // parameters and endpoint below are added only when the span is sampled.
        Span span = clientTracer.clientSend(this);
        String rpcApi = formatRpcApi(event);
        clientTracer.setRpcApi(span, RpcTypes.MONGODB_CLIENT, rpcApi);
        if (clientTracer.isSampled(span)) {
            clientTracer.setPointcut(span, event.getPointcut());
            String rpcParam = formatRpcParam(event);
            clientTracer.setRpcParam(span, rpcParam);
            clientTracer.setRpcEndpoint(span, formatEndpoint(event));
        }
    }

    public String formatRpcApi(final InvokeEvent event) {
        // For example, an intercepted insert call is labelled by the parser registered under
        // "insert" if there is one; otherwise it gets "<?>".
        CommandParser parser = this.registry.get(event.getMethodName());
        if (parser != null) {
            return parser.getRpcApi(event.getClassName(), event.getMethodName(), event.getMethodArgs());
        }
        return "<?>";
    }

    public String formatRpcParam(final InvokeEvent event) {
        CommandParser parser = this.registry.get(event.getMethodName());
        if (parser != null) {
            return parser.getRpcParam(event.getClassName(), event.getMethodName(), event.getMethodArgs());
        }
        return "<?>";
    }

    private String formatEndpoint(final InvokeEvent event) {
        // The cast relies on the pointcut matching only Connection and its subtypes, so the
        // intercepted target is a Connection.
        Connection connection = (Connection) event.getTarget();
        ConnectionDescription description = connection.getDescription();
        String database = null;

        CommandParser parser = this.registry.get(event.getMethodName());
        if (parser != null) {
            database = parser.getDatabase(event.getClassName(), event.getMethodName(), event.getMethodArgs());
        }

        if (StringUtils.isEmpty(database)) {
            database = "?";
        }

        return "mongodb://" + description.getServerAddress().getHost() + ":" + description.getServerAddress().getPort()
                + "/" + database;
    }

    @Override
    public void afterAdvice(final InvokeEvent event, final Object returnValue) {
        Thread thread = Thread.currentThread();
        if (!this.barrier.tryExit(thread, event.getId())) {
            return;
        }
        ClientTracer clientTracer = TracerFactory.getClientTracer();
        // The span is fetched with currentSpan rather than carried over from beforeAdvice, so it
        // must still be the span clientSend opened for this call.
        Span span = clientTracer.currentSpan();
        clientTracer.clientReceived(span, "200", this);
    }

    @Override
    public void throwAdvice(final InvokeEvent event, final Throwable throwable) {
        Thread thread = Thread.currentThread();
        if (!this.barrier.tryExit(thread, event.getId())) {
            return;
        }
        ClientTracer clientTracer = TracerFactory.getClientTracer();
        Span span = clientTracer.currentSpan();
        // The exception is attached before clientReceived closes the span with status "500".
        clientTracer.setRpcException(span, throwable);
        clientTracer.clientReceived(span, "500", this);
    }
}
