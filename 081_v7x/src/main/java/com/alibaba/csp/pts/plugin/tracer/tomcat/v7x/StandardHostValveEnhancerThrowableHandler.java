/*
 * Adds error data to the server span already opened for the request when Tomcat's host valve
 * handles a throwable. It reads the request as argument 0 and the throwable as argument 2, tags
 * the RESTful pattern, and records the exception; its after and throw hooks do nothing.
 */
package com.alibaba.csp.pts.plugin.tracer.tomcat.v7x;

import com.alibaba.csp.pts.plugin.common.web.WebExtensionList;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.ServerTracer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.EnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

import org.apache.catalina.connector.Request;

import pts.shade.io.opentracing.Span;
import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class StandardHostValveEnhancerThrowableHandler implements EnhancerHandler {

    private final static Logger LOGGER = LoggerFactory.getLogger(
        StandardHostValveEnhancerThrowableHandler.class);

    @Override
    public boolean accept(InvokeEvent event) {
        Request request = (Request)event.getMethodArg(0);
        String uri = request.getRequestURI();

        for (String extension : WebExtensionList.excludes()) {
            // Matches the entry as given or fully upper-cased, so for an entry ".js" both "/a.js"
            // and "/a.JS" are skipped but "/a.Js" is not.
            if (uri.endsWith(extension) || uri.endsWith(extension.toUpperCase())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void beforeAdvice(InvokeEvent event) {
        Request request = (Request)event.getMethodArg(0);
        Throwable throwable = (Throwable)event.getMethodArg(2);

        ServerTracer tracer = TracerFactory.getServerTracer();
        Span span = tracer.currentSpan();
        // Without a current span there is nothing to annotate, so the call proceeds with nothing
        // recorded.
        if (null == span) {
            return;
        }
        // 记录下RPC API匹配RESTful模式后的路径
        String pattern = StandardHostValveAdapter.getRpcPattern(request);
        if (null != pattern) {
            tracer.setTag(span, "rpc.api.pattern", pattern);
        }

        tracer.setRpcException(span, throwable);
    }

    @Override
    public void afterAdvice(InvokeEvent event, Object result) {

    }

    @Override
    public void throwAdvice(InvokeEvent event, Throwable throwable) {

    }

}
