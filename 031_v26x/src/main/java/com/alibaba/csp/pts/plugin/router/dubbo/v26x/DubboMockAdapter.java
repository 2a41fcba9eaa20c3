/*
 * Builds the rpc api key, for example "com.example.DemoService#sayHello".
 */
package com.alibaba.csp.pts.plugin.router.dubbo.v26x;

import com.alibaba.csp.pts.model.config.mock.rule.DubboClientMockRule;

public class DubboMockAdapter {

    public static String getRpcApi(DubboClientMockRule rule) {
        return rule.getServiceName() + "#" + rule.getMethodName();
    }

}
