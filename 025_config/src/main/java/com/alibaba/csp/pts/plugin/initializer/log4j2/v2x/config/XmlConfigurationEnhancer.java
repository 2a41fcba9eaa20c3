/*
 * Supplies the enhancer for the XmlConfiguration pointcut by giving DefaultEnhancer a handler that
 * names XmlConfigurationEnhancerHandler.
 */
package com.alibaba.csp.pts.plugin.initializer.log4j2.v2x.config;

import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancerHandler;

public class XmlConfigurationEnhancer extends DefaultEnhancer {

    public XmlConfigurationEnhancer() {
        // The handler is named by a string, so renaming or moving that class requires updating
        // this literal.
        super(new DefaultEnhancerHandler(
                "com.alibaba.csp.pts.plugin.initializer.log4j2.v2x.config.XmlConfigurationEnhancerHandler"));
    }

}
