/*
 * Response handler that ignores both the mock value and the mock throwable. A provider that calls
 * it neither returns early nor throws, so control goes back to the provider's caller. It is shared
 * through INSTANCE.
 */
package com.alibaba.csp.pts.plugin.common.mock;

import com.alibaba.csp.pts.plugin.common.mock.provider.MockRequest;
import com.taobao.csp.ahas.service.bridge.exception.InterruptProcessException;

public class MockResponseEmptyHandler implements MockResponseHandler {

    public static final MockResponseHandler INSTANCE = new MockResponseEmptyHandler();

    @Override
    public void returnImmediately(MockRequest request, Object value) throws InterruptProcessException {
        // do nothing
    }

    @Override
    public void throwImmediately(MockRequest request, Throwable t) throws InterruptProcessException {
        // do nothing
    }
}
