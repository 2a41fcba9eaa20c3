package com.taobao.csp.ahas.service.bridge.classloader;

import com.taobao.csp.ahas.service.bridge.util.PluginJarUtils;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loader that sees both the plugin jars and an application class loader: classes found in the
 * plugin jars are defined here, first, so that they link against the application's classes; all
 * other classes (the JDK, the agent framework, the application) come from the application loader.
 * <p>
 * Plugin jars sit on the system class path, where the libraries they work on are often not
 * visible (web applications, Spring Boot fat jars); a plugin class defined by this loader sees
 * them. One loader is kept per application loader.
 */
public class PluginClassLoader extends URLClassLoader {

    static {
        ClassLoader.registerAsParallelCapable();
    }

    private static final Map<ClassLoader, WeakReference<ClassLoader>> LOADERS =
        new WeakHashMap<ClassLoader, WeakReference<ClassLoader>>();

    public PluginClassLoader(URL[] pluginUrls, ClassLoader parent) {
        super(pluginUrls, parent);
    }

    /**
     * @param appLoader the application loader, null for the bootstrap loader (the system loader
     *                  stands in for it)
     * @return the loader for plugin classes working on classes of {@code appLoader}; when the
     * agent reported no plugin jars, {@code appLoader} itself (or the system loader)
     */
    public static ClassLoader of(ClassLoader appLoader) {
        ClassLoader parent = appLoader != null ? appLoader : ClassLoader.getSystemClassLoader();
        URL[] urls = PluginJarUtils.getCachedPluginUrls();
        if (urls.length == 0) {
            return parent;
        }
        synchronized (LOADERS) {
            WeakReference<ClassLoader> ref = LOADERS.get(parent);
            ClassLoader loader = ref != null ? ref.get() : null;
            if (loader == null) {
                loader = new PluginClassLoader(urls, parent);
                LOADERS.put(parent, new WeakReference<ClassLoader>(loader));
            }
            return loader;
        }
    }

    /**
     * Drops the kept loaders, e.g. when the set of plugin jars changes.
     */
    public static void clearCache() {
        synchronized (LOADERS) {
            LOADERS.clear();
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null && !name.startsWith("java.")
                && findResource(name.replace('.', '/') + ".class") != null) {
                loaded = findClass(name);
            }
            if (loaded == null) {
                return super.loadClass(name, resolve);
            }
            if (resolve) {
                resolveClass(loaded);
            }
            return loaded;
        }
    }
}
