/*
 * Connects the enhancer to its advice by passing the mock handler as a fully qualified class-name
 * string rather than as an instance.
 */
package com.alibaba.csp.pts.plugin.router.spring.web.client;

import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancerHandler;

public class RestTemplateEnhancer extends DefaultEnhancer {

    public RestTemplateEnhancer() {
        super(new DefaultEnhancerHandler(
                "com.alibaba.csp.pts.plugin.router.spring.web.client.RestTemplateEnhancerMockHandler"
        ));
    }

}
