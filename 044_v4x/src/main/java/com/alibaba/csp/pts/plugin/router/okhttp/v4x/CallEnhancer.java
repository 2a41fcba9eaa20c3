/*
 * Hands the default enhancer the mock handler by its fully qualified class name as a string, so
 * renaming or moving CallEnhancerMockHandler means updating this text.
 */
package com.alibaba.csp.pts.plugin.router.okhttp.v4x;

import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancerHandler;

public class CallEnhancer extends DefaultEnhancer {
    public CallEnhancer() {
        super(new DefaultEnhancerHandler("com.alibaba.csp.pts.plugin.router.okhttp.v4x.CallEnhancerMockHandler"));
    }
}
