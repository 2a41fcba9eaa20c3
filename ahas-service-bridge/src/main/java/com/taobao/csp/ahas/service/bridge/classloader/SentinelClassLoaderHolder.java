package com.taobao.csp.ahas.service.bridge.classloader;

/**
 * Gives the Sentinel plugins a loader for the Sentinel adapter classes they put into an
 * application (interceptors, filters), so that those classes link against the application's own
 * framework classes.
 */
public class SentinelClassLoaderHolder {

    private SentinelClassLoaderHolder() {
    }

    /**
     * @param appLoader loader of the intercepted application class, may be null
     * @return a loader seeing the plugin jars first and then {@code appLoader}; the same loader for
     * the same {@code appLoader}
     */
    public static ClassLoader getSentinelClassLoader(ClassLoader appLoader) {
        return PluginClassLoader.of(appLoader);
    }
}
