/*
 * Request for a client-side call; updateBizMethodArgs is overridden only so chained calls keep the
 * ClientMockRequest type.
 */
package com.alibaba.csp.pts.plugin.common.mock.provider;

import com.alibaba.csp.pts.model.config.mock.BaseMockRule;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

public class ClientMockRequest extends MockRequest {
    public ClientMockRequest(InvokeEvent invokeEvent, int rpcType, String rpcApi, BaseMockRule mockRule) {
        super(invokeEvent, rpcType, rpcApi, mockRule);
    }

    @Override
    public ClientMockRequest updateBizMethodArgs(Object[] bizMethodArgs) {
        super.updateBizMethodArgs(bizMethodArgs);
        return this;
    }
}
