/*
 * Carries trace context into ForkJoinTask subclasses whose runtime class lies outside the java.
 * packages. After a task's constructor finishes, the current context is captured and stored in a
 * field on the task. When exec later starts, possibly on a worker thread, that context is read
 * back and passed to runBefore. runAfter then receives it, whether exec returns or throws. run
 * also matches the pointcut, but no advice here acts on it.
 */
package com.alibaba.csp.pts.plugin.tracer.jdk;

import com.alibaba.csp.pts.plugin.common.jdk.AsyncTaskWrapper;
import com.alibaba.csp.pts.tracer.plugin.sofa.async.AsyncTraceContext;
import com.alibaba.csp.pts.tracer.plugin.sofa.async.AsyncTraceContextSupport;
import com.taobao.csp.ahas.service.bridge.aop.field.PTSFieldAccessor;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class ForkJoinTaskEnhancer implements Enhancer {
    private static final Logger LOGGER = LoggerFactory.getLogger(ForkJoinTaskEnhancer.class);
    /**
     * Method names as the event reports them; <init> is the constructor.
     */
    private static final String METHOD_INIT = "<init>";
    private static final String METHOD_EXEC = "exec";
    private static final String PACKAGE_JAVA_PREFIX = "java.";

    /**
     * Tasks whose own class is a JDK class under java. are skipped, so built-in tasks are not
     * instrumented here (the woven exec of a user task is RecursiveTask's), and tasks already
     * wrapped are skipped too.
     */
    public boolean accept(InvokeEvent event) {
        // Uses the target's runtime class, not the woven ForkJoinTask. So com.example.SumTask
        // passes, while a task whose class is named java.util.concurrent.X is rejected.
        if (event.getTarget() == null || event.getTarget().getClass().getName().startsWith(PACKAGE_JAVA_PREFIX)) {
            return false;
        }

        //跳过已被包装的任务，避免重复处理
        if (event.getTarget() instanceof AsyncTaskWrapper) {
            return false;
        }

        return true;
    }

    @Override
    public void beforeAdvice(InvokeEvent event) {
        if (!accept(event)) {
            return;
        }

        // Only exec installs context. Constructor entry has nothing stored yet, and run events
        // fall through.
        if (METHOD_EXEC.equals(event.getMethodName())) {
            // The field is located by its AsyncTraceContext type and was filled by the constructor
            // advice.
            AsyncTraceContext context = (AsyncTraceContext) PTSFieldAccessor.getFieldValue(event.getTarget(), AsyncTraceContext.class);

            //如果是这种形式提交的任务：ForkJoinPool.invoke(ForkJoinTask)，这样就会进入此逻辑
            AsyncTraceContextSupport.runBefore(context);
        }
    }

    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) {
        if (!accept(event)) {
            return;
        }

        // Capturing in the after-advice means the task object is fully constructed when the field
        // is written. It also takes the context of the thread that created the task.
        if (METHOD_INIT.equals(event.getMethodName())) {
            //在执行构造方法时，插入traceContext
            AsyncTraceContext traceContext = AsyncTraceContextSupport.capture();
            PTSFieldAccessor.setFieldValue(event.getTarget(), traceContext);
        } else if (METHOD_EXEC.equals(event.getMethodName())) {
            // Reads the same field that runBefore used, so the before and after calls see one
            // context.
            AsyncTraceContext context = (AsyncTraceContext) PTSFieldAccessor.getFieldValue(event.getTarget(), AsyncTraceContext.class);

            //如果是这种形式提交的任务：ForkJoinPool.invoke(ForkJoinTask)，这样就会进入此逻辑
            AsyncTraceContextSupport.runAfter(context);
        }
    }

    @Override
    public void throwAdvice(InvokeEvent event, Throwable throwable) {
        if (!accept(event)) {
            return;
        }

        // A throwing exec gets its runBefore paired with runAfter, just as a normal return does.
        if (METHOD_EXEC.equals(event.getMethodName())) {
            AsyncTraceContext context = (AsyncTraceContext) PTSFieldAccessor.getFieldValue(event.getTarget(), AsyncTraceContext.class);

            //如果是这种形式提交的任务：ForkJoinPool.invoke(ForkJoinTask)，这样就会进入此逻辑
            AsyncTraceContextSupport.runAfter(context);
        }
    }
}
