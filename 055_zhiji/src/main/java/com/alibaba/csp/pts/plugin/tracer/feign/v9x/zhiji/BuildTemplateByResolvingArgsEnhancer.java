/*
 * Enhancer for the resolve pointcut; it only supplies its handler, naming it by its fully
 * qualified class name instead of a class reference.
 */
package com.alibaba.csp.pts.plugin.tracer.feign.v9x.zhiji;

import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancerHandler;

public class BuildTemplateByResolvingArgsEnhancer extends DefaultEnhancer {
    public BuildTemplateByResolvingArgsEnhancer() {
        super(new DefaultEnhancerHandler("com.alibaba.csp.pts.plugin.tracer.feign.v9x.zhiji.BuildTemplateByResolvingArgsEnhancerContextHandler"));
    }
}
