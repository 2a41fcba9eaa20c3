/*
 * Contract for a mock strategy: getType names the return-value kind it handles, and mock produces
 * the result for one request through a response handler.
 */
package com.alibaba.csp.pts.plugin.common.mock.provider;

import com.alibaba.csp.pts.plugin.common.mock.MockResponseHandler;
import com.taobao.csp.ahas.service.bridge.exception.InterruptProcessException;

public interface MockProvider {

    Integer getType();


    /**
     * 根据rule来生成mock结果
     *
     * @param request 一次调用需要mock的请求
     */
    void mock(MockRequest request, MockResponseHandler handler) throws InterruptProcessException;
}
