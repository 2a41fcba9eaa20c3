/*
 * Before an intercepted call runs, this adds the agent's embedded starter adapter jar to the
 * call's class loader by reflectively invoking URLClassLoader.addURL. A static flag makes this a
 * one-time step for the class, whether the attempt succeeds or fails.
 */
package com.alibaba.csp.sentinel.springboot.starter.plugin;

import com.taobao.csp.ahas.middleware.logger.Logger;
import com.taobao.csp.ahas.service.bridge.aop.plugin.BeforeEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;
import com.taobao.csp.ahas.service.bridge.logger.LoggerInit;
import com.taobao.csp.ahas.service.bridge.util.EmbeddedJarUtil;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

public class SpringBootStarterEnhancer extends BeforeEnhancer {

    private static final Logger LOGGER = LoggerInit.LOGGER;
    private static volatile boolean alreadyEmbeddedJar = false;

    @Override
    public void beforeAdvice(InvokeEvent event) throws Exception {
        if (alreadyEmbeddedJar) {
            return;
        }
        ClassLoader classLoader = event.getClassLoader();
        // Returns without setting the flag, so a later intercepted call that has a loader can
        // still try.
        if (classLoader == null) {
            LOGGER.warn("SPRING-BOOT-STARTER-PLUGIN", "Classloader is null");
            return;
        }
        try {
            // The invoke below throws when the event's loader is not a URLClassLoader, because
            // addURL is declared only there.
            Method addURL = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
            // addURL is protected, so access checks must be lifted before calling it from outside
            // the loader.
            addURL.setAccessible(true);

            //加载 附加依赖的jar包
            addURL.invoke(classLoader, new URL("file:" + EmbeddedJarUtil
                .getSentinelPluginJarFileInAgent("sentinel-starter-adapter-1.0.0", classLoader).toString()));

            LOGGER.info("SPRING-BOOT-STARTER-PLUGIN", "Sentinel embedded plugins");
        } catch (Exception e) {
            // A failure in the lookup, the access change, locating the jar or the invoke is only
            // logged and never rethrown, so the intercepted method still proceeds.
            LOGGER.warn("SPRING-BOOT-STARTER-PLUGIN", "Skip Sentinel starter embedded plugins: " + e);
        }
        // Set after a failure too: a loader that cannot take the URL will not take it on a later
        // factory load either.
        alreadyEmbeddedJar = true;
    }

}
