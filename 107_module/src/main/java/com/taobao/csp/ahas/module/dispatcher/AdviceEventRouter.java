/*
 * Keeps plugin registrations keyed by class name and by method identifier, and works out which
 * plugins apply to a called method. registerClass and registerMethod each lock their own map while
 * adding to a per-key list. methodPlugins first returns an exact method registration. Failing that
 * it returns an earlier lookup result. Otherwise it scans every registered method identifier,
 * keeps those whose name and descriptor match and whose class is the called class or one of its
 * supertypes, sorts the merged list by PluginComparator and stores it in the lookup cache. Later
 * calls for the same method get that stored list without a new scan.
 */
package com.taobao.csp.ahas.module.dispatcher;

import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.cache.CacheMap;
import com.taobao.csp.ahas.service.bridge.cache.ConcurrentLinkedHashMapWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class AdviceEventRouter {

    private static final Logger LOGGER = LoggerFactory.getLogger(AdviceEventRouter.class);

    /**
     * These caches hold at most 1000 entries each; an evicted lookup result is rebuilt by
     * methodPlugins, but class registrations dropped by eviction are not restored.
     */
    private final CacheMap<String, List<AspectPlugin>> CACHE_CLASS_DB = new ConcurrentLinkedHashMapWrapper<String, List<AspectPlugin>>(1000L);
    private final CacheMap<MethodIdentifier, List<AspectPlugin>> CACHE_METHOD_DB = new ConcurrentLinkedHashMapWrapper<MethodIdentifier, List<AspectPlugin>>(1000L);
    private final CacheMap<MethodIdentifier, List<AspectPlugin>> CACHE_LOOKUP_DB = new ConcurrentLinkedHashMapWrapper<MethodIdentifier, List<AspectPlugin>>(1000L);

    public void registerClass(String className, AspectPlugin plugin) {
        LOGGER.info("Register plugin for class {} ==> type={}, plugin={}", className, plugin.getType().name(), plugin.getClass().getName());
        // Locking the map makes the get, create, put and add steps one unit, so two concurrent
        // registrations for a new class cannot each install a separate list.
        synchronized (CACHE_CLASS_DB) {
            List<AspectPlugin> plugins = CACHE_CLASS_DB.get(className);
            if (plugins == null) {
                plugins = CACHE_CLASS_DB.get(className);
                if (plugins == null) {
                    plugins = new ArrayList<AspectPlugin>();
                    CACHE_CLASS_DB.put(className, plugins);
                }
            }

            // No contains check here, so registering the same plugin twice for a class puts it in
            // the list twice, unlike registerMethod.
            plugins.add(plugin);
        }
    }

    /**
     * Returns null when the class was never registered or its entry was evicted.
     */
    public List<AspectPlugin> classPlugins(String className) {
        List<AspectPlugin> plugins = CACHE_CLASS_DB.get(className);
        return plugins;
    }

    /**
     * The list is keyed only by the MethodIdentifier, and className appears only in the log line.
     */
    public void registerMethod(String className, MethodIdentifier method, AspectPlugin plugin) {
        LOGGER.info("register method {}#{} ==> {}", className, method.getMethodName(), plugin.getClass().getName());
        synchronized (CACHE_METHOD_DB) {
            List<AspectPlugin> plugins = CACHE_METHOD_DB.get(method);
            if (plugins == null) {
                plugins = CACHE_METHOD_DB.get(method);
                if (plugins == null) {
                    plugins = new ArrayList<AspectPlugin>();
                    CACHE_METHOD_DB.put(method, plugins);
                }
            }
            // Duplicates are detected with equals and skipped. The list is re-sorted after each
            // add, so it stays in ascending Order value.
            if (!plugins.contains(plugin)) {
                plugins.add(plugin);
                Collections.sort(plugins, PluginComparator.getInstance());
            }
        }
    }

    public List<AspectPlugin> methodPlugins(ClassLoader classLoader, MethodIdentifier find) {
        List<AspectPlugin> plugins = CACHE_METHOD_DB.get(find);
        if (plugins != null) {
            return plugins;
        }
        plugins = CACHE_LOOKUP_DB.get(find);
        if (plugins != null) {
            return plugins;
        }

        // An empty list is also cached below, so a method with no matching plugins is not
        // rescanned on later calls.
        plugins = new ArrayList<AspectPlugin>();
        // 找出可能匹配的插件
        for (MethodIdentifier identifier : CACHE_METHOD_DB.keySet(true)) {
            // 先判断方法是否匹配
            if (!identifier.isMethodMatch(find.getMethodName(), find.getParameterDescriptor())) {
                continue;
            }

            // Checks the called class against the registered one through inheritance. For example,
            // a plugin registered on java.util.List#add matches a call to java.util.ArrayList#add,
            // because ArrayList implements List.
            boolean matched = isClassMatch(classLoader, find.getClassName(), identifier.getClassName());
            if (matched) {
                for (AspectPlugin plugin : CACHE_METHOD_DB.get(identifier)) {
                    // The same plugin may be registered under several matching identifiers, and
                    // this check keeps only one copy in the merged list.
                    if (!plugins.contains(plugin)) {
                        plugins.add(plugin);
                    }
                }
            }
        }
        Collections.sort(plugins, PluginComparator.getInstance());
        // This put runs outside the registration lock; the stored list is sorted by
        // PluginComparator and kept apart from registrations.
        CACHE_LOOKUP_DB.put(find, plugins);
        return plugins;
    }

    /**
     * className is the called class and findClass is the registered one. Equal names match without
     * loading anything.
     */
    private boolean isClassMatch(ClassLoader classLoader, String className, String findClass) {
        if (className.equals(findClass)) {
            return true;
        }

        try {
            // Class.forName: a null loader (a bootstrap class) is the bootstrap loader
            Class clazz = Class.forName(className, false, classLoader);
            boolean matched = isClassMatch(clazz, findClass);
            return matched;
        } catch (ClassNotFoundException e) {
            LOGGER.error(e.getMessage(), e);
            // A class the loader cannot find is logged and counted as no match, so lookup
            // continues with the other identifiers.
            return false;
        }
    }

    /**
     * Depth-first walk comparing getName() of the class, then its whole superclass chain, then
     * each directly implemented or extended interface, recursively. It returns true at the first
     * hit.
     */
    private boolean isClassMatch(Class clazz, String findClass) {
        if (findClass.equals(clazz.getName())) {
            return true;
        }

        Class superClass = clazz.getSuperclass();
        if (superClass != null) {
            boolean matched = isClassMatch(superClass, findClass);
            if (matched) {
                return true;
            }
        }

        Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (Class inf : interfaces) {
                boolean matched = isClassMatch(inf, findClass);
                if (matched) {
                    return true;
                }
            }
        }

        return false;
    }
}
