/*
 * Passes the set of plugin jar URLs to PluginJarUtils, loaded through the given class loader, by
 * calling its static updateCachedPluginUrls through reflection.
 */
package com.taobao.csp.ahas.starter.initializer;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.Set;

public class AhasPluginMetadataInitializer {

    public static void updatePluginPathSet(ClassLoader classLoader, Set<URL> pathSet) {
        try {
            Class<?> clazz = classLoader.loadClass("com.taobao.csp.ahas.service.bridge.util.PluginJarUtils");
            Method method = clazz.getMethod("updateCachedPluginUrls", Set.class);
            method.invoke(null, pathSet);
        } catch (Throwable e) {
            System.err.println("Failed to updatePluginPathSet when initializing AHAS Java agent");
            e.printStackTrace();
        }
    }

}
