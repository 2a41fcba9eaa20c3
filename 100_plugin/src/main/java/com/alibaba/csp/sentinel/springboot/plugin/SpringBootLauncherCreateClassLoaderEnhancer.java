/*
 * Runs after the matched method returns and passes the class loader it produced to both the
 * fallback utilities and the agent's global context.
 */
package com.alibaba.csp.sentinel.springboot.plugin;

import com.alibaba.csp.sentinel.setting.fallback.BlockFallbackUtils;
import com.taobao.csp.ahas.sentinel.agent.SentinelAgentGlobalContext;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AfterEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

public class SpringBootLauncherCreateClassLoaderEnhancer extends AfterEnhancer {
    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) throws Exception {
        // A non-ClassLoader return value would fail this cast with ClassCastException, and a null
        // result is skipped so neither store is overwritten with null.
        ClassLoader classLoader =  (ClassLoader)returnValue;
        if(classLoader != null){
            BlockFallbackUtils.setAppContextClassLoader(classLoader);
            SentinelAgentGlobalContext.updateAppContextClassLoader(classLoader);
        }
    }
}
