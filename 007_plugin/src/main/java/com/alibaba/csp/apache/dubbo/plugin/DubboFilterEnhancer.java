/*
 * Runs before each matched call and, the first time the loader's type name and the call's second
 * argument join into the Dubbo filter SPI resource path, appends the embedded adapter jar to the
 * given class loader. A volatile flag shared by all instances makes later calls return early once
 * the jar is added.
 */
package com.alibaba.csp.apache.dubbo.plugin;

import com.taobao.csp.ahas.middleware.logger.Logger;
import com.taobao.csp.ahas.service.bridge.aop.plugin.SentinelBeforeEnhancerAdapter;
import com.taobao.csp.ahas.service.bridge.logger.LoggerInit;
import com.taobao.csp.ahas.service.bridge.util.EmbeddedJarUtil;
import com.taobao.csp.ahas.service.bridge.util.ReflectUtil;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

public class DubboFilterEnhancer extends SentinelBeforeEnhancerAdapter {

    public static final String DUBBO_RPC_FILTER_NAME = "META-INF/dubbo/org.apache.dubbo.rpc.Filter";

    private static final Logger LOGGER = LoggerInit.LOGGER;

    /**
     * Set only after addURL succeeds, so a failed attempt leaves it false and the next matching
     * call tries again.
     */
    private static volatile boolean classpathAdded = false;

    @Override
    public void beforeAdvice(ClassLoader classLoader, Object target, Method method, Object[] methodArguments)
        throws Exception {
        if (target == null || classLoader == null) {
            LOGGER.warn("DUBBO27x-PLUGIN", "Target or classloader is null");
            return;
        }
        if (classpathAdded) {
            return;
        }

        Object value = ReflectUtil.getFieldValue(target, "type", false);
        if (value == null) {
            LOGGER.warn("DUBBO27x-PLUGIN", "Cannot get type field value in Dubbo 2.7.x plugin");
            return;
        }
        String typeName = ((Class)value).getName();
        // For example 'META-INF/dubbo/' plus 'org.apache.dubbo.rpc.Filter' gives the constant; any
        // other prefix or type returns below without change.
        String fileName = methodArguments[1] + typeName;
        if (!DUBBO_RPC_FILTER_NAME.equals(fileName)) {
            return;
        }

        LOGGER.info("DUBBO27x-PLUGIN", "Match filter SPI in Dubbo 2.7.x plugin: {}",
            new Object[] {DUBBO_RPC_FILTER_NAME});

        // Append the adapter jar to the application class loader so Dubbo can discover its filters.
        Method addURL = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
        // addURL is protected, so it is reached by reflection; invoke throws when the class loader
        // is not a URLClassLoader, and the exception leaves beforeAdvice.
        addURL.setAccessible(true);
        addURL.invoke(classLoader, new URL("file:" + EmbeddedJarUtil.getSentinelPluginJarFileInAgent(
            "sentinel-apache-dubbo-adapter-1.0.0", classLoader).toString()));

        classpathAdded = true;
    }
}
