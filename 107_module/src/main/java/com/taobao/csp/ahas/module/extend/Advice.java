package com.taobao.csp.ahas.module.extend;

import pts.shade.com.alibaba.jvm.sandbox.api.listener.ext.Behavior;
import pts.shade.com.alibaba.jvm.sandbox.api.util.LazyGet;

/**
 * One invocation of a woven method, from its BEFORE event to its RETURN or THROWS event. Unlike the
 * sandbox API's Advice it keeps the class, method name and descriptor of the BEFORE event, which the
 * listener looks its plugins up by.
 */
public class Advice {

    private final int processId;
    private final int invokeId;
    private final ClassLoader loader;
    private final String className;
    private final String methodName;
    private final String methodDescriptor;
    private final Object target;
    private final Object[] parameterArray;
    private final LazyGet<Behavior> behaviorLazyGet;

    private Object returnObj;
    private Throwable throwable;
    private Object attachment;

    public Advice(int processId, int invokeId, ClassLoader loader, String className, String methodName,
                  String methodDescriptor, Object target, Object[] parameterArray) {
        this.processId = processId;
        this.invokeId = invokeId;
        this.loader = loader;
        this.className = className;
        this.methodName = methodName;
        this.methodDescriptor = methodDescriptor;
        this.target = target;
        // the sandbox's own array: a changed element becomes the argument the method runs with
        this.parameterArray = parameterArray;
        this.behaviorLazyGet = new BehaviorLazyGet(loader, className, methodName, methodDescriptor);
    }

    public int getProcessId() {
        return processId;
    }

    public int getInvokeId() {
        return invokeId;
    }

    public ClassLoader getLoader() {
        return loader;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getMethodDescriptor() {
        return methodDescriptor;
    }

    public Object getTarget() {
        return target;
    }

    public Object[] getParameterArray() {
        return parameterArray;
    }

    public Behavior getBehavior() {
        return behaviorLazyGet.get();
    }

    public Object getReturnObj() {
        return returnObj;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public Advice applyReturn(Object returnObj) {
        this.returnObj = returnObj;
        return this;
    }

    public Advice applyThrows(Throwable throwable) {
        this.throwable = throwable;
        return this;
    }

    public void attach(Object attachment) {
        this.attachment = attachment;
    }

    @SuppressWarnings("unchecked")
    public <E> E attachment() {
        return (E) attachment;
    }
}
