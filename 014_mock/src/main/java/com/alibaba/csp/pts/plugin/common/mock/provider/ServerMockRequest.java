/*
 * Server-side request that also carries a map of tracing headers; updateBizMethodArgs is
 * overridden only so chained calls keep access to getTracingHeaders.
 */
package com.alibaba.csp.pts.plugin.common.mock.provider;

import com.alibaba.csp.pts.model.config.mock.BaseMockRule;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

import java.util.Map;

public class ServerMockRequest extends MockRequest {

    /**
     * Stored as passed in, so it may be null and changes made by the caller stay visible here.
     */
    private Map<String, String> tracingHeaders;

    public ServerMockRequest(InvokeEvent invokeEvent, int rpcType, String rpcApi, BaseMockRule mockRule, Map<String, String> tracingHeaders) {
        super(invokeEvent, rpcType, rpcApi, mockRule);
        this.tracingHeaders = tracingHeaders;
    }

    @Override
    public ServerMockRequest updateBizMethodArgs(Object[] bizMethodArgs) {
        super.updateBizMethodArgs(bizMethodArgs);
        return this;
    }

    public Map<String, String> getTracingHeaders() {
        return tracingHeaders;
    }
}
