/*
 * Traces each outgoing Commons HttpClient 3.x request as a client span. beforeAdvice opens the
 * span and names it by method and path. For sampled spans it also records the endpoint and
 * parameters. It then injects the trace context into the request headers. afterAdvice closes the
 * span with the response status code, and throwAdvice closes it with the exception and "500".
 * Neither receives the span directly: both look it up through currentSpan, so they depend on
 * beforeAdvice having opened it first.
 */
package com.alibaba.csp.pts.plugin.tracer.commons.httpclient.v3x;

import com.alibaba.csp.pts.model.constants.RpcTypes;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.ClientTracer;
import com.alibaba.csp.pts.tracer.plugin.sofa.extend.PtsFormat;
import com.taobao.csp.ahas.service.bridge.aop.plugin.BaseTracingEnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

import java.util.Map;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.PostMethod;

import pts.shade.io.opentracing.Span;
import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class HttpMethodDirectorEnhancerTracingHandler extends BaseTracingEnhancerHandler {
    private final static Logger LOGGER = LoggerFactory.getLogger(HttpMethodDirectorEnhancerTracingHandler.class);

    /**
     * Accepts every intercepted call, so selection rests entirely on the pointcut.
     */
    @Override
    public boolean accept(InvokeEvent event) {
        return true;
    }

    @Override
    public void beforeAdvice(InvokeEvent event) {
        HttpMethod method = (HttpMethod)event.getMethodArg(0);
        // Without a request object there is nothing to name and nowhere to put headers, so no span
        // is opened.
        if (method == null) {
            return;
        }
        ClientTracer clientTracer = TracerFactory.getClientTracer();
        Span span = clientTracer.clientSend(this);
        clientTracer.setRpcApi(span, RpcTypes.HTTP_CLIENT, formatRpcApi(method));
        // Only sampled spans get pointcut, endpoint and parameters, but the header injection below
        // runs for every span.
        if(clientTracer.isSampled(span)) {
            clientTracer.setPointcut(span, event.getPointcut());
            // If the URI cannot be read, the endpoint and the parameters are both skipped and the
            // request proceeds untraced in those fields.
            try {
                clientTracer.setRpcEndpoint(span, formatRpcEndpoint(method));
                clientTracer.setRpcParam(span, formatRpcParam(method));
            }catch (URIException e){

            }
        }
        // setRequestHeader replaces any header of the same name already on the request.
        Map<String, String> headers = clientTracer.injectIntoHeaders(span.context(), PtsFormat.Builtin.PTS_HEADER);
        for(Map.Entry<String, String> entry : headers.entrySet()){
            method.setRequestHeader(entry.getKey(), entry.getValue());
        }
    }

    /**
     * GET returns the raw query string, which may be null. POST joins its form parameters, so a=1
     * and b=2 give "a=1&b=2". Any other method returns null.
     */
    private String formatRpcParam(HttpMethod method){
        String rpcParam = null;
        if("GET".equals(method.getName())) {
            rpcParam = method.getQueryString();
        }else if("POST".equals(method.getName())){
            NameValuePair[] parameters = ((PostMethod) method).getParameters();
            StringBuilder builder = new StringBuilder();
            for(NameValuePair param : parameters){
                builder.append(param.getName()).append("=").append(param.getValue()).append("&");
            }
            // drop the trailing '&' when any parameter was appended
            rpcParam = builder.length() > 0 ? builder.substring(0, builder.length()-1) : builder.toString();
        }
        return rpcParam;
    }

    private String formatRpcEndpoint(HttpMethod method) throws URIException {
        StringBuilder builder = new StringBuilder();
        builder.append(method.getURI().getScheme()).append("://")
                .append(method.getURI().getHost());
        if(method.getURI().getPort() != -1){
            builder.append(":").append(method.getURI().getPort());
        }
        return builder.toString();
    }

    /**
     * Joins the method name with the path but not the query, for example "GET /orders/list".
     */
    private String formatRpcApi(HttpMethod method){
        StringBuilder builder = new StringBuilder();
        builder.append(method.getName()).append(" ").append(method.getPath());
        return builder.toString();
    }

    /**
     * By now the request has run, so getStatusCode holds the response status, for example 200
     * becomes "200".
     */
    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) {
        ClientTracer clientTracer = TracerFactory.getClientTracer();
        Span span = clientTracer.currentSpan();
        HttpMethod method = (HttpMethod)event.getMethodArg(0);
        clientTracer.clientReceived(span, String.valueOf(method.getStatusCode()), this);
    }

    /**
     * The status is always reported as "500", whatever the actual throwable was.
     */
    @Override
    public void throwAdvice(InvokeEvent event, Throwable throwable) {
        ClientTracer clientTracer = TracerFactory.getClientTracer();
        Span span = clientTracer.currentSpan();
        clientTracer.setRpcException(span, throwable);
        clientTracer.clientReceived(span, "500", this);
    }
}
