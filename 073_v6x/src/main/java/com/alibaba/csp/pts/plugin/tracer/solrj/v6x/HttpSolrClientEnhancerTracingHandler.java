/*
 * Traces each matched HttpSolrClient request call as a client span: beforeAdvice opens and labels
 * the span, and afterAdvice or throwAdvice closes it. The closing methods look the span up through
 * the tracer's current span, so they rely on clientSend having run earlier on the same tracer. The
 * API name, parameter and status strings come from HttpSolrClientTracingAdapter.
 */
package com.alibaba.csp.pts.plugin.tracer.solrj.v6x;

import com.alibaba.csp.pts.model.constants.RpcTypes;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.ClientTracer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.BaseTracingEnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.impl.HttpSolrClient;

import pts.shade.io.opentracing.Span;
import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class HttpSolrClientEnhancerTracingHandler extends BaseTracingEnhancerHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(HttpSolrClientEnhancerTracingHandler.class);

    @Override
    public boolean accept(InvokeEvent event) {
        // Every event that reaches this handler is accepted, so all filtering is left to the
        // pointcut.
        return true;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void beforeAdvice(InvokeEvent event) {
        Object[] methodArgs = event.getMethodArgs();

        // expects request(SolrRequest, ResponseParser, String collection)
        if (methodArgs == null || methodArgs.length != 3) {
            return;
        }
        // Argument 0 is the request and argument 2 is the collection name, which may be null;
        // argument 1, the response parser, is not read.
        HttpSolrClient client = (HttpSolrClient) event.getTarget();
        SolrRequest<?> request = (SolrRequest) methodArgs[0];
        String collection = (String) methodArgs[2];

        ClientTracer clientTracer = TracerFactory.getClientTracer();
        Span span = clientTracer.clientSend(this);

        String rpcApi = HttpSolrClientTracingAdapter.getRpcApi(request, collection);
        clientTracer.setRpcApi(span, RpcTypes.SOLR_CLIENT, rpcApi);

        // The API name is set on every span, but the pointcut, parameters and base URL are
        // recorded only for sampled spans, so the parameter string is built only when it will be
        // kept.
        if(clientTracer.isSampled(span)){
            clientTracer.setPointcut(span,event.getPointcut());
            clientTracer.setRpcParam(span, HttpSolrClientTracingAdapter.getRpcParam(request));
            clientTracer.setRpcEndpoint(span,HttpSolrClientTracingAdapter.getRpcEndpoint(client));
        }
    }

    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) {
        ClientTracer clientTracer = TracerFactory.getClientTracer();
        Span span = clientTracer.currentSpan();
        String status = HttpSolrClientTracingAdapter.getResultCode(returnValue);
        clientTracer.clientReceived(span, status,this);
    }

    @Override
    public void throwAdvice(InvokeEvent event, Throwable throwable) {
        ClientTracer clientTracer = TracerFactory.getClientTracer();
        Span span = clientTracer.currentSpan();
        clientTracer.setRpcException(span, throwable);
        // Any thrown exception is reported with status "500", whatever the Solr server returned.
        clientTracer.clientReceived(span, "500", this);
    }

}
