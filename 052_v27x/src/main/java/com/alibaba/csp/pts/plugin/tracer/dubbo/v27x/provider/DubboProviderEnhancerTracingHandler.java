/*
 * Traces incoming Dubbo calls on the provider. beforeAdvice takes the caller's span context from
 * the invocation attachments, opens a server span and records the API and, when sampled, the
 * arguments. afterAdvice and throwAdvice close the current span with 200 or 500. For in-JVM calls
 * the parent is instead the caller's current span on the same thread. That span is linked into the
 * server span and pushed back onto the Sofa trace context after the server span ends, so the
 * caller's span becomes current again.
 */
package com.alibaba.csp.pts.plugin.tracer.dubbo.v27x.provider;

import com.alibaba.csp.pts.model.constants.RpcTypes;
import com.alibaba.csp.pts.plugin.tracer.dubbo.v27x.DubboTracingAdapter;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.ServerTracer;
import com.alibaba.csp.pts.tracer.plugin.sofa.extend.PtsFormat;
import com.taobao.csp.ahas.service.bridge.aop.plugin.BaseTracingEnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

import java.util.Map;

import org.apache.dubbo.common.URL;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.RpcInvocation;

import pts.shade.com.alipay.common.tracer.core.holder.SofaTraceContextHolder;
import pts.shade.com.alipay.common.tracer.core.span.SofaTracerSpan;
import pts.shade.io.opentracing.SpanContext;
import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class DubboProviderEnhancerTracingHandler extends BaseTracingEnhancerHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(DubboProviderEnhancerTracingHandler.class);
    /**
     * Protocol name of Dubbo's in-JVM transport; isInJvm compares it with the invoker URL.
     */
    private static final String INVOKER_IN_JVM = "injvm";

    @Override
    public boolean accept(InvokeEvent event) {
        // Skips events whose first argument is not an RpcInvocation, so the casts in the advice
        // methods hold.
        if(!RpcInvocation.class.isAssignableFrom(event.getMethodArgs()[0].getClass())){
            return false;
        }
        return true;
    }

    @Override
    public void beforeAdvice(InvokeEvent event) {
         ServerTracer serverTracer = TracerFactory.getServerTracer();

         RpcInvocation invocation = (RpcInvocation)event.getMethodArg(0);
         Object[] args = invocation.getArguments();

         Map<String, String> attachments = invocation.getAttachments();
         // Remote callers send the context as attachments in PTS JSON form, the same format the
         // consumer handler injects.
         Object spanContext = serverTracer.extractFromHeaders(attachments, PtsFormat.Builtin.PTS_HEADER_JSON);

         SofaTracerSpan parentSpan = null;
         // An in-JVM call runs on the caller's thread, so the caller's current span, if there is
         // one, replaces the extracted context as the parent.
         if(isInJvm(invocation.getInvoker())){
             parentSpan = (SofaTracerSpan) TracerFactory.getTracer().currentSpan();
             if(parentSpan != null){
                 spanContext = parentSpan.getSofaTracerSpanContext();
             }
         }

        SofaTracerSpan span = (SofaTracerSpan)serverTracer.serverReceived((SpanContext) spanContext, this);

        //set parent span
        if(isInJvm(invocation.getInvoker())){
            // Keeps the caller span on the server span so afterAdvice and throwAdvice can restore
            // it; for in-JVM calls with no current span it is null.
            span.setParentSofaTracerSpan(parentSpan);
        }

        String rpcApi = DubboTracingAdapter.getRpcApi((Invoker) event.getTarget(), invocation);
        serverTracer.setRpcApi(span, RpcTypes.DUBBO_PROVIDER, rpcApi);

        // Argument formatting is skipped for unsampled spans.
        if(serverTracer.isSampled(span)){
            String methodArgsToStr = DubboTracingAdapter.formatParameter(args);
            serverTracer.setRpcParam(span, methodArgsToStr);
            serverTracer.setPointcut(span, event.getPointcut());
        }
    }

    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) {

        ServerTracer serverTracer = TracerFactory.getServerTracer();

        // Read back from the tracer rather than passed from beforeAdvice, so serverReceived must
        // have made this span current on the thread.
        SofaTracerSpan span = (SofaTracerSpan)serverTracer.currentSpan();
        serverTracer.serverSend(span, "200", this);

        //restore the parent span when in jvm
        RpcInvocation invocation = (RpcInvocation)event.getMethodArgs()[0];
        if(isInJvm(invocation.getInvoker())){
            // Makes the caller's span current again so the consumer-side advice, which reads the
            // current span, finds its own span.
            SofaTraceContextHolder.getSofaTraceContext().push(span.getParentSofaTracerSpan());
        }

    }

    @Override
    public void throwAdvice(InvokeEvent event, Throwable throwable) {
        ServerTracer serverTracer = TracerFactory.getServerTracer();

        SofaTracerSpan span = (SofaTracerSpan)serverTracer.currentSpan();
        serverTracer.setRpcException(span, throwable);
        serverTracer.serverSend(span, "500", this);

        //restore the parent span when in jvm
        RpcInvocation invocation = (RpcInvocation)event.getMethodArg(0);
        if(isInJvm(invocation.getInvoker())){
            // Same restore as in afterAdvice, so the caller's span is current even when the call
            // threw.
            SofaTraceContextHolder.getSofaTraceContext().push(span.getParentSofaTracerSpan());
        }

    }

    /**
     * True only when the invoker URL protocol equals "injvm" exactly; the comparison is
     * case-sensitive.
     */
    private boolean isInJvm(Invoker<?> invoker){
        URL url = invoker.getUrl();
        return INVOKER_IN_JVM.equals(url.getProtocol());
    }

}
