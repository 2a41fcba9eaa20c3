/*
 * Callback through which a provider delivers a mock outcome for a request: a value to return or a
 * throwable to throw. Either method may signal this by throwing InterruptProcessException.
 */
package com.alibaba.csp.pts.plugin.common.mock;

import com.alibaba.csp.pts.plugin.common.mock.provider.MockRequest;
import com.taobao.csp.ahas.service.bridge.exception.InterruptProcessException;

public interface MockResponseHandler {

    void returnImmediately(MockRequest request, Object mockValue) throws InterruptProcessException;

    void throwImmediately(MockRequest request, Throwable mockThrowable) throws InterruptProcessException;
}
