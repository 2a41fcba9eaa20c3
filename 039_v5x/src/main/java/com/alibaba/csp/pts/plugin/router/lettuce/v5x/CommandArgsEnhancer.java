/*
 * Builds the enhancer on a default handler that names the route handler class as a fully qualified
 * string instead of referencing it directly.
 */
package com.alibaba.csp.pts.plugin.router.lettuce.v5x;

import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancerHandler;

public class CommandArgsEnhancer extends DefaultEnhancer {

    public CommandArgsEnhancer() {
        super(new DefaultEnhancerHandler("com.alibaba.csp.pts.plugin.router.lettuce.v5x.CommandArgsEnhancerRouteHandler"));
    }
}
