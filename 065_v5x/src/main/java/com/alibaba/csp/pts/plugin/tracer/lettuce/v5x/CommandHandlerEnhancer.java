/*
 * Points the default enhancer at CommandHandlerEnhancerBeforeHandler by its full class name, given
 * as a string that the compiler does not check against the class.
 */
package com.alibaba.csp.pts.plugin.tracer.lettuce.v5x;

import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancerHandler;

public class CommandHandlerEnhancer extends DefaultEnhancer {

    public CommandHandlerEnhancer() {
        super(new DefaultEnhancerHandler("com.alibaba.csp.pts.plugin.tracer.lettuce.v5x.CommandHandlerEnhancerBeforeHandler"));
    }

}
