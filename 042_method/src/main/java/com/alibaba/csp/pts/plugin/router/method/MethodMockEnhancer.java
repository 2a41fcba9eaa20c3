/*
 * Wires the default enhancer to MethodMockEnhancerHandler, which is named by a string, so renaming
 * or moving that handler requires updating this literal.
 */
package com.alibaba.csp.pts.plugin.router.method;

import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancerHandler;

public class MethodMockEnhancer extends DefaultEnhancer {

    public MethodMockEnhancer() {
        super(new DefaultEnhancerHandler("com.alibaba.csp.pts.plugin.router.method.MethodMockEnhancerHandler"));
    }

}
