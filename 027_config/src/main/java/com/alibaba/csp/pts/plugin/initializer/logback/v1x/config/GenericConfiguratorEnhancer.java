/*
 * Builds the plugin's enhancer from a DefaultEnhancerHandler that is given the handler's full
 * class name as a string, not a class reference.
 */
package com.alibaba.csp.pts.plugin.initializer.logback.v1x.config;

import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancerHandler;

public class GenericConfiguratorEnhancer extends DefaultEnhancer {

    public GenericConfiguratorEnhancer(){
        super(new DefaultEnhancerHandler("com.alibaba.csp.pts.plugin.initializer.logback.v1x.config.GenericConfiguratorEnhancerHandler"));
    }
}
