package com.alibaba.csp.sentinel.dubbo.plugin;

import com.taobao.csp.ahas.middleware.logger.Logger;
import com.taobao.csp.ahas.service.bridge.aop.plugin.SentinelBeforeEnhancerAdapter;
import com.taobao.csp.ahas.service.bridge.logger.LoggerInit;
import com.taobao.csp.ahas.service.bridge.util.EmbeddedJarUtil;
import com.taobao.csp.ahas.service.bridge.util.ReflectUtil;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Before Dubbo 2.6 reads the Filter SPI directory, adds the Sentinel Dubbo adapter jar embedded in
 * the agent to the class loader of ExtensionLoader, once per JVM, so that Dubbo finds Sentinel's
 * consumer and provider filters.
 */
public class DubboRegistryEnhancer extends SentinelBeforeEnhancerAdapter {

    public static final String DUBBO_RPC_FILTER_NAME = "META-INF/dubbo/com.alibaba.dubbo.rpc.Filter";

    private static final Logger LOGGER = LoggerInit.LOGGER;

    private static volatile boolean classpathAdded = false;

    @Override
    public void beforeAdvice(ClassLoader classLoader, Object target, Method method, Object[] methodArguments)
        throws Exception {
        if (classpathAdded || target == null || classLoader == null) {
            return;
        }
        // loadDirectory(Map, String dir) reads dir + the extension interface held in "type".
        Object type = ReflectUtil.getFieldValue(target, "type", false);
        if (!(type instanceof Class) || !DUBBO_RPC_FILTER_NAME.equals(methodArguments[1] + ((Class<?>) type).getName())) {
            return;
        }
        LOGGER.info("DUBBO26x-PLUGIN", "Match filter SPI in Dubbo 2.6.x plugin: {}", new Object[] {DUBBO_RPC_FILTER_NAME});
        try {
            Method addURL = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
            addURL.setAccessible(true);
            addURL.invoke(classLoader, new URL("file:" + EmbeddedJarUtil.getSentinelPluginJarFileInAgent(
                "sentinel-dubbo-adapter-1.0.0", classLoader).toString()));
        } catch (Exception e) {
            // Not a URLClassLoader, or java.net not opened to the agent: it will not take the jar
            // later either.
            LOGGER.warn("DUBBO26x-PLUGIN", "Cannot add the Sentinel Dubbo adapter to " + classLoader + ": " + e);
        }
        classpathAdded = true;
    }
}
