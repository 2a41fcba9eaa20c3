/*
 * Builds the rule's API key by joining service and method with '#', so DemoService and sayHello
 * give DemoService#sayHello.
 */
package com.alibaba.csp.pts.plugin.router.dubbo.v27x;

import com.alibaba.csp.pts.model.config.mock.rule.DubboClientMockRule;

public class DubboMockAdapter {

    public static String getRpcApi(DubboClientMockRule rule) {
        return rule.getServiceName() + "#" + rule.getMethodName();
    }

}
