/*
 * A mock rule for a Dubbo consumer call. It adds the service name, method name and parameter type
 * names that identify the call to the fields of the shared rule.
 */
package com.alibaba.csp.pts.model.config.mock.rule;

import com.alibaba.csp.pts.model.config.mock.BaseMockRule;

/**
 * Mocks a Dubbo consumer call, matched by service name, method name and parameter type names.
 */
public class DubboClientMockRule extends BaseMockRule {

    private String serviceName;

    private String methodName;

    /**
     * Parameter types are held as type names, not Class objects, and are null when the JSON omits
     * them.
     */
    private String[] parameterTypes;

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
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
