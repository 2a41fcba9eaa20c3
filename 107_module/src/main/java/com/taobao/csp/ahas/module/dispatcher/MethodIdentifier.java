/*
 * Identifies a method by class name, method name and parameter descriptor, so that a registration
 * made with Java type names and a lookup made with a woven method's descriptor meet on the same
 * key. Equality and hash use all three fields; isMethodMatch ignores the class so callers can test
 * a method against another class's identifier.
 */
package com.taobao.csp.ahas.module.dispatcher;

import com.taobao.csp.ahas.module.bytecode.Descriptor;

/**
 * A method by class, name and parameter descriptor, e.g. "(Ljava/lang/String;I)". Built from a
 * descriptor at call time and from Java type names at match time; both give the same key.
 */
public class MethodIdentifier {

    private final String className;
    private final String methodName;
    /**
     * Parentheses included and no return type, so methods that differ only in return type share
     * one identifier.
     */
    private final String parameterDescriptor;

    public MethodIdentifier(String className, String methodName, String parameterDescriptor) {
        this.className = className;
        this.methodName = methodName;
        this.parameterDescriptor = parameterDescriptor;
    }

    public MethodIdentifier(String className, String methodName, String[] javaParameterTypes) {
        // For example {"java.lang.String", "int"} gives "(Ljava/lang/String;I)".
        this(className, methodName, Descriptor.getParameterDescriptor(javaParameterTypes));
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getParameterDescriptor() {
        return parameterDescriptor;
    }

    /**
     * The class is not compared here, only the name and the parameter descriptor.
     */
    public boolean isMethodMatch(String methodName, String parameterDescriptor) {
        return this.methodName.equals(methodName) && this.parameterDescriptor.equals(parameterDescriptor);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MethodIdentifier)) {
            return false;
        }
        MethodIdentifier that = (MethodIdentifier) o;
        return className.equals(that.className) && isMethodMatch(that.methodName, that.parameterDescriptor);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals; all three must be non-null, or equals and hashCode
        // throw.
        return (className.hashCode() * 31 + methodName.hashCode()) * 31 + parameterDescriptor.hashCode();
    }

    @Override
    public String toString() {
        // For example "a.B#run(I)".
        return className + "#" + methodName + parameterDescriptor;
    }
}
