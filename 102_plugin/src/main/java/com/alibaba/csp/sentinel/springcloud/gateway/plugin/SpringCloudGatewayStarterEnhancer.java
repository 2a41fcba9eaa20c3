/*
 * Before advice that, on the first intercepted call whose class loader can see Spring Cloud
 * Gateway's auto-configuration class, appends the embedded gateway starter adapter jar to that
 * loader's search path through URLClassLoader.addURL. A static flag ends the work after one full
 * attempt, whether it succeeded or failed, so later calls return at once.
 */
package com.alibaba.csp.sentinel.springcloud.gateway.plugin;

import com.taobao.csp.ahas.middleware.logger.Logger;
import com.taobao.csp.ahas.service.bridge.aop.plugin.BeforeEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;
import com.taobao.csp.ahas.service.bridge.classloader.SentinelClassLoaderHolder;
import com.taobao.csp.ahas.service.bridge.logger.LoggerInit;
import com.taobao.csp.ahas.service.bridge.util.EmbeddedJarUtil;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

public class SpringCloudGatewayStarterEnhancer extends BeforeEnhancer {
    private static final Logger LOGGER = LoggerInit.LOGGER;

    /**
     * Set by both the success and the failure path, so the probe and the jar insertion are not
     * retried after one full attempt.
     */
    private static volatile boolean alreadyEmbeddedJar = false;

    @Override
    public void beforeAdvice(InvokeEvent event) throws Exception {

        if (alreadyEmbeddedJar) {
            return;
        }

        ClassLoader classLoader = event.getClassLoader();

        // A null loader leaves the flag unset, so a later call with a real loader still gets its
        // try.
        if (null == classLoader) {
            LOGGER.warn("SPRING-CLOUD-GATEWAY-STARTER-PLUGIN", "Classloader is null");
            return;
        }

        // loadClass throws when the gateway class is not reachable, which lands in the catch and
        // skips the jar.
        try {
            //check if Spring Cloud Gateway Starter exists.
            SentinelClassLoaderHolder.getSentinelClassLoader(classLoader)
                    .loadClass("org.springframework.cloud.gateway.config.GatewayAutoConfiguration");

            // addURL is protected on URLClassLoader, so it is called by reflection; the call
            // throws if the event's loader is not a URLClassLoader, again ending in the catch.
            Method addURLMethod = URLClassLoader.class.getDeclaredMethod("addURL", new Class[]{URL.class});
            addURLMethod.setAccessible(true);
            addURLMethod.invoke(classLoader, new URL("file:"+ EmbeddedJarUtil.getSentinelPluginJarFileInAgent("sentinel-springcloudgateway-starter-adapter-1.0.0",classLoader).toString()));

            LOGGER.info("SPRING-CLOUD-GATEWAY-STARTER-PLUGIN","Sentinel embedded plugins");

            alreadyEmbeddedJar = true;

        } catch (Exception e) {
            LOGGER.info("SPRING-CLOUD-GATEWAY-STARTER-PLUGIN","Skip Sentinel SpringCloudGateway Starter embedded " +
                    "plugins");
            alreadyEmbeddedJar = true;
        }
    }
}
