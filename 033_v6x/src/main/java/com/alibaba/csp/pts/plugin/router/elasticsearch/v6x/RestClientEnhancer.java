/*
 * Passes the routing handler to DefaultEnhancerHandler as a fully qualified class-name string, not
 * as a direct class reference.
 */
package com.alibaba.csp.pts.plugin.router.elasticsearch.v6x;

import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancerHandler;

public class RestClientEnhancer extends DefaultEnhancer {


    public RestClientEnhancer() {
        super(new DefaultEnhancerHandler("com.alibaba.csp.pts.plugin.router.elasticsearch.v6x.RestClientEnhancerRouterHandler"));
    }

}
