package com.taobao.csp.ahas.service.bridge.aop;

/**
 * What the sandbox knows of a method when it asks whether to weave it. Constructors are named
 * "&lt;init&gt;"; parameter types are Java class names such as "int", "byte[]" or
 * "java.lang.Object[]".
 */
public class MethodInfo {

    private final int access;
    private final String methodName;
    private final String[] parameterTypes;
    private final String[] throwsTypes;
    private final String[] annotationTypes;

    public MethodInfo(int access, String methodName, String[] parameterTypes, String[] throwsTypes,
                      String[] annotationTypes) {
        this.access = access;
        this.methodName = methodName;
        this.parameterTypes = parameterTypes == null ? new String[0] : parameterTypes;
        this.throwsTypes = throwsTypes;
        this.annotationTypes = annotationTypes;
    }

    public int getAccess() {
        return access;
    }

    public String getMethodName() {
        return methodName;
    }

    /**
     * @return the parameter type names, never null
     */
    public String[] getParameterTypes() {
        return parameterTypes;
    }

    public String[] getThrowsTypes() {
        return throwsTypes;
    }

    public String[] getAnnotationTypes() {
        return annotationTypes;
    }
}
