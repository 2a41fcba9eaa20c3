/*
 * Wires the default enhancer to a handler named by a class-name string, so that string must change
 * with any rename or move of BuildTemplateByResolvingArgsEnhancerContextHandler.
 */
package com.alibaba.csp.pts.plugin.tracer.feign.v9x;

import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancerHandler;

public class BuildTemplateByResolvingArgsEnhancer extends DefaultEnhancer {

    public BuildTemplateByResolvingArgsEnhancer() {
        super(new DefaultEnhancerHandler("com.alibaba.csp.pts.plugin.tracer.feign.v9x.BuildTemplateByResolvingArgsEnhancerContextHandler"));
    }

}
