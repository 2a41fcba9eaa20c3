/*
 * Enhancer that hands intercepted connection calls to ProxyConnectionEnhancerRouteHandler. It
 * finds that handler by its fully qualified name, so the string must follow any rename of that
 * class.
 */
package com.alibaba.csp.pts.plugin.router.hikaricp.v2x;

import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancerHandler;

public class ProxyConnectionEnhancer extends DefaultEnhancer {
    public ProxyConnectionEnhancer() {
        super(new DefaultEnhancerHandler("com.alibaba.csp.pts.plugin.router.hikaricp.v2x.ProxyConnectionEnhancerRouteHandler"));
    }
}
