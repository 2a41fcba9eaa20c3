package com.taobao.csp.ahas.service.bridge.aop.plugin;

import java.lang.reflect.Method;

/**
 * One intercepted call, shared by the before, after and throw advice of all plugins on it.
 */
public class InvokeEvent {

    private String id;

    private ClassLoader classLoader;

    private Object target;

    private Object[] methodArgs;

    private String className;

    private String methodName;

    private JavaMethod javaMethod;

    private int handlerInvokedIndex = -1;

    /**
     * @return id of the call, unique among the calls in progress
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * @return loader of the intercepted class, null for the bootstrap loader
     */
    public ClassLoader getClassLoader() {
        return classLoader;
    }

    public void setClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    /**
     * @return the object called, null for static methods
     */
    public Object getTarget() {
        return target;
    }

    public void setTarget(Object target) {
        this.target = target;
    }

    /**
     * @return the live argument array: an element set here is what the intercepted call receives
     */
    public Object[] getMethodArgs() {
        return methodArgs;
    }

    public void setMethodArgs(Object[] methodArgs) {
        this.methodArgs = methodArgs;
    }

    /**
     * @return the argument at {@code index}, or null when the call has no such argument
     */
    @SuppressWarnings("unchecked")
    public <T> T getMethodArg(int index) {
        if (methodArgs == null || index < 0 || index >= methodArgs.length) {
            return null;
        }
        return (T) methodArgs[index];
    }

    /**
     * Replaces the argument at {@code index} of the intercepted call.
     */
    public void setMethodArg(int index, Object value) {
        methodArgs[index] = value;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    /**
     * @return the method name, "&lt;init&gt;" for constructors
     */
    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public void setJavaMethod(JavaMethod javaMethod) {
        this.javaMethod = javaMethod;
    }

    /**
     * @return the intercepted method, null for constructors
     */
    public Method getMethod() {
        return javaMethod == null ? null : javaMethod.getMethod();
    }

    /**
     * @return where the call was intercepted, as "className#methodName"
     */
    public String getPointcut() {
        return className + "#" + methodName;
    }

    /**
     * @return index of the last plugin whose before advice was entered, -1 before any
     */
    public int getHandlerInvokedIndex() {
        return handlerInvokedIndex;
    }

    public void setHandlerInvokedIndex(int handlerInvokedIndex) {
        this.handlerInvokedIndex = handlerInvokedIndex;
    }
}
