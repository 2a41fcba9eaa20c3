/*
 * Carries what a provider needs for one intercepted call: the invoke event, the mock rule, the RPC
 * API and type, and the business method arguments, which start as the event's own arguments and
 * can be replaced.
 */
package com.alibaba.csp.pts.plugin.common.mock.provider;

import com.alibaba.csp.pts.model.config.mock.BaseMockRule;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

public class MockRequest {
    private InvokeEvent invokeEvent;
    private Object[] bizMethodArgs; //业务接口参数
    private BaseMockRule mockRule;
    private String rpcApi;
    private int rpcType;

    public MockRequest(InvokeEvent invokeEvent, int rpcType, String rpcApi, BaseMockRule mockRule) {
        this.invokeEvent = invokeEvent;
        // invokeEvent must be non-null; its arguments are read once here, and updateBizMethodArgs
        // swaps in the array that remote providers later read.
        this.bizMethodArgs = invokeEvent.getMethodArgs();
        this.rpcType = rpcType;
        this.rpcApi = rpcApi;
        this.mockRule = mockRule;
    }

    public MockRequest updateBizMethodArgs(Object[] bizMethodArgs) {
        this.bizMethodArgs = bizMethodArgs;
        return this;
    }

    public ClassLoader getClassLoader() {
        return invokeEvent.getClassLoader();
    }

    /**
     * Returns the return-value rule only when it is an instance of clazz, otherwise null;
     * providers treat that null as a rule of another kind and skip it.
     */
    public <T> T getReturnValueRule(Class clazz) {
        if (clazz.isInstance(mockRule.getReturnValueRule())) {
            return (T) mockRule.getReturnValueRule();
        }
        return null;
    }

    public long getMockRt() {
        return mockRule.getRt();
    }

    public String getReturnType() {
        return mockRule.getReturnType();
    }

    public Object[] getBizMethodArgs() {
        return bizMethodArgs;
    }

    public InvokeEvent getInvokeEvent() {
        return invokeEvent;
    }

    public BaseMockRule getMockRule() {
        return mockRule;
    }

    public String getRpcApi() {
        return rpcApi;
    }

    public int getRpcType() {
        return rpcType;
    }
}
