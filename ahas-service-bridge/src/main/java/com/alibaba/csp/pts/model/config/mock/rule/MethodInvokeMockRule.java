/*
 * A mock rule for a plain Java method call. It adds the class name, method name and parameter type
 * names that identify the method to the fields of the shared rule.
 */
package com.alibaba.csp.pts.model.config.mock.rule;

import com.alibaba.csp.pts.model.config.mock.BaseMockRule;

/**
 * Mocks a plain Java method, matched by class name, method name and parameter type names.
 */
public class MethodInvokeMockRule extends BaseMockRule {

    private String className;

    private String methodName;

    /**
     * Parameter types are held as type names rather than Class objects, and are null when the JSON
     * omits them.
     */
    private String[] parameterTypes;

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public String[] getParameterTypes() {
        return parameterTypes;
    }

    public void setParameterTypes(String[] parameterTypes) {
        this.parameterTypes = parameterTypes;
    }
}
