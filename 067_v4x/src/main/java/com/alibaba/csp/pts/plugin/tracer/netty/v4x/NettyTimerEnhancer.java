/*
 * Carries a trace context from the thread that creates a timer task to the thread that later runs
 * it. After a matched constructor finishes, the current context is captured and stored on the
 * task. Before run, that context is read back and passed to runBefore. After run returns or
 * throws, runAfter is called, so each run is bracketed by one runBefore and one runAfter.
 */
package com.alibaba.csp.pts.plugin.tracer.netty.v4x;

import com.alibaba.csp.pts.tracer.plugin.sofa.async.AsyncTraceContext;
import com.alibaba.csp.pts.tracer.plugin.sofa.async.AsyncTraceContextSupport;
import com.taobao.csp.ahas.service.bridge.aop.field.PTSFieldAccessor;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

public class NettyTimerEnhancer implements Enhancer {

    private static final String METHOD_INIT = "<init>";

    private static final String METHOD_RUN = "run";

    @Override
    public void beforeAdvice(InvokeEvent event) throws Exception {
        if (METHOD_RUN.equals(event.getMethodName())) {
            // The context is looked up by its type on the task, so it relies on the constructor
            // advice having stored it earlier.
            AsyncTraceContext context = (AsyncTraceContext) PTSFieldAccessor.getFieldValue(event.getTarget(), AsyncTraceContext.class);
            AsyncTraceContextSupport.runBefore(context);
        }
    }

    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) throws Exception {
        // This is after-advice, so the constructor has completed and the target object exists
        // before the field is written.
        if (METHOD_INIT.equals(event.getMethodName())) {
            // Capture the creating thread's trace context and attach it to the task for later runs
            AsyncTraceContext traceContext = AsyncTraceContextSupport.capture();
            PTSFieldAccessor.setFieldValue(event.getTarget(), traceContext);
        } else if (METHOD_RUN.equals(event.getMethodName())) {
            AsyncTraceContext context = (AsyncTraceContext) PTSFieldAccessor.getFieldValue(event.getTarget(), AsyncTraceContext.class);
            AsyncTraceContextSupport.runAfter(context);
        }
    }

    @Override
    public void throwAdvice(InvokeEvent event, Throwable throwable) throws Exception {
        // A throwing run gets the same runAfter call as a normal return, so an exception still
        // closes what runBefore opened.
        if (METHOD_RUN.equals(event.getMethodName())) {
            AsyncTraceContext context = (AsyncTraceContext) PTSFieldAccessor.getFieldValue(event.getTarget(), AsyncTraceContext.class);
            AsyncTraceContextSupport.runAfter(context);
        }
    }
}
