/*
 * Turns each intercepted SyncClient call into a client span. beforeAdvice opens the span and, only
 * when the span is sampled, records the pointcut, request parameters and endpoint. afterAdvice or
 * throwAdvice then closes it with a status string. Both close methods fetch the span through
 * currentSpan, so they rely on the span opened by beforeAdvice still being current when the call
 * returns or throws.
 */
package com.alibaba.csp.pts.plugin.tracer.tablestore.v5x;

import com.alibaba.csp.pts.model.constants.RpcTypes;
import com.alibaba.csp.pts.plugin.common.tablestore.parser.BaseRequestParser;
import com.alibaba.csp.pts.plugin.common.tablestore.parser.RequestParser;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.ClientTracer;
import com.alibaba.csp.pts.util.reflect.ReflectUtil;
import com.alicloud.openservices.tablestore.model.Request;
import com.taobao.csp.ahas.service.bridge.aop.plugin.BaseTracingEnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

import pts.shade.io.opentracing.Span;
import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

/**
 * PTS Tracer for TableStore SyncClient(5)
 *
 */
public class SyncClientEnhancerTracingHandler extends BaseTracingEnhancerHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(SyncClientEnhancerTracingHandler.class);

    @Override
    public boolean accept(InvokeEvent event) {
        // Every intercepted call is traced, so filtering rests entirely on the pointcut.
        return true;
    }

    @Override
    public void beforeAdvice(InvokeEvent event) {
        ClientTracer tracer = TracerFactory.getClientTracer();
        // Start Span
        Span span = tracer.clientSend(this);
        // API
        tracer.setRpcApi(span, RpcTypes.TABLESTORE_CLIENT, event.getMethodName());
        // The costlier attributes are gathered only for sampled spans, while every span still
        // carries the API type and method name.
        if (tracer.isSampled(span)) {
            // Pointcut
            tracer.setPointcut(span, event.getPointcut());
            // Param
            String param = formatRpcParam(event);
            tracer.setRpcParam(span, param);
            // Endpoint
            Object target = event.getTarget();
            // The endpoint is read reflectively by calling a no-argument getEndpoint on the
            // client, and the result is cast to String.
            String endpoint = (String)ReflectUtil.invokeMethodByName(target, "getEndpoint", new Object[0]);
            tracer.setRpcEndpoint(span, endpoint);
        }
    }

    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) {
        ClientTracer tracer = TracerFactory.getClientTracer();
        // End Span
        Span span = tracer.currentSpan();
        if (span == null) {
            // ignore
            return;
        }
        // A normal return is always reported as status 200, whatever the return value is.
        int statusCode = 200;
        tracer.clientReceived(span, String.valueOf(statusCode), this);
    }

    @Override
    public void throwAdvice(InvokeEvent event, Throwable throwable) {
        ClientTracer tracer = TracerFactory.getClientTracer();
        // End Span
        Span span = tracer.currentSpan();
        //异常
        tracer.setRpcException(span, throwable);
        // Any thrown Throwable is recorded on the span, which is then closed with status 500.
        tracer.clientReceived(span, "500", this);
    }

    /**
     * 获取rpc参数
     */
    public String formatRpcParam(InvokeEvent event){
        // Assumes the first argument of every matched method is a Request; the parser lookup may
        // find no parser, and such requests are shown as "<?>".
        Request request =  (Request)event.getMethodArg(0);
        RequestParser requestParser = BaseRequestParser.getRequestParser(request);
        if (requestParser != null) {
            return requestParser.getRpcParam(request);
        }else{
            return "<?>";
        }
    }
}
