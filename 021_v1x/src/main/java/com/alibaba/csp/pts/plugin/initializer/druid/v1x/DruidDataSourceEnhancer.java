/*
 * Builds the Druid plugin's enhancer from a DefaultEnhancerHandler that is given the init
 * handler's fully qualified class name as a string.
 */
package com.alibaba.csp.pts.plugin.initializer.druid.v1x;

import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancerHandler;

public class DruidDataSourceEnhancer extends DefaultEnhancer {
    public DruidDataSourceEnhancer() {
        super(new DefaultEnhancerHandler(
            "com.alibaba.csp.pts.plugin.initializer.druid.v1x.DruidDataSourceEnhancerInitHandler"));
    }

}
