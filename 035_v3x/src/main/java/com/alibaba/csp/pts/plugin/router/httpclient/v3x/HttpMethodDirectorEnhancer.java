/*
 * Hands the mock handler to the default enhancer by its fully qualified class name, so this string
 * must change if the handler class is renamed or moved.
 */
package com.alibaba.csp.pts.plugin.router.httpclient.v3x;

import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancerHandler;

public class HttpMethodDirectorEnhancer extends DefaultEnhancer {

    public HttpMethodDirectorEnhancer() {
        super( new DefaultEnhancerHandler("com.alibaba.csp.pts.plugin.router.httpclient.v3x.HttpMethodDirectorEnhancerMockHandler"));
    }
}
