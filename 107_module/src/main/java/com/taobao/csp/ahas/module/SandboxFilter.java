/*
 * Decides which classes and methods the sandbox weaves for a set of plugins, and records each
 * match in an AdviceEventRouter that SandboxEventListener reads later. doClassFilter tests a class
 * against every plugin's class matcher, registers each matching plugin for the class, and stores
 * the class name in a ThreadLocal. doMethodFilter then tests each method against the plugins the
 * router holds for that class. includeBootstrap and includeSubClasses turn true once any added
 * plugin's pointcut asks for them.
 */
package com.taobao.csp.ahas.module;

import com.taobao.csp.ahas.module.dispatcher.AdviceEventRouter;
import com.taobao.csp.ahas.module.dispatcher.MethodIdentifier;
import com.taobao.csp.ahas.service.bridge.aop.ClassInfo;
import com.taobao.csp.ahas.service.bridge.aop.MethodInfo;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import pts.shade.com.alibaba.jvm.sandbox.api.filter.ExtFilter;
import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class SandboxFilter implements ExtFilter {

    private final static Logger LOGGER = LoggerFactory.getLogger(SandboxFilter.class);

    /**
     * These are checked before BLACK_PACKAGES and win: java.util.concurrent.ThreadPoolExecutor is
     * not excluded although it starts with "java.", and the java.lang.Thread prefix also admits
     * java.lang.ThreadLocal.
     */
    private static final String[] WHITE_PACKAGES = new String[]{
        "java.util.concurrent.",
        "java.util.stream.",
        "com.alibaba.csp.pts.demo.",
        "java.lang.Thread",
    };
    /**
     * A class name that starts with one of these prefixes and with no white prefix is excluded;
     * "[" covers array class names.
     */
    private static final String[] BLACK_PACKAGES = new String[]{
        "java.",
        "sun.",
        "[",
        "org.objectweb.asm.",
        "com.alibaba.csp.",
        "pts.shade.",
        "com.taobao.csp.",
        "org.apache.skywalking.apm.dependencies",
        "com.navercorp.pinpoint",
        "net.bytebuddy.",
        "com.alibaba.msha.",
        "com.compuware.apm.agent",
        "jdk.nashorn.internal.scripts.Script",
    };

    private boolean includeBootstrap = false;
    private boolean includeSubClasses = false;

    private AdviceEventRouter router;
    /**
     * Keyed by class name alone, so same-named classes from different loaders share one entry.
     * Only a cached true short-circuits; a cached false is matched again on each call.
     */
    private Map<String, Boolean> classFilterCache = new ConcurrentHashMap<String, Boolean>();
    private List<AspectPlugin> plugins = new ArrayList<AspectPlugin>();
    /**
     * Carries the class name from doClassFilter to the following doMethodFilter calls on the same
     * thread, since the method callback does not receive the class. Set only for a matched class:
     * a class loaded while one is matched (e.g. one this filter uses) is filtered on the same thread.
     */
    private ThreadLocal<String> currentClassHolder = new ThreadLocal<String>();

    public SandboxFilter(AdviceEventRouter router) {
        this.router = router;
    }

    /**
     * The flags only ever turn on: once one plugin includes bootstrap classes or subclasses, the
     * whole filter does.
     */
    public void addPlugin(AspectPlugin plugin) {
        if (plugin.getPointcut().isIncludeBootstrap()) {
            includeBootstrap = true;
        }
        if (plugin.getPointcut().isIncludeSubClasses()) {
            includeSubClasses = true;
        }
        plugins.add(plugin);
    }

    public boolean isIncludeSubClasses() {
        return includeSubClasses;
    }

    public boolean isIncludeBootstrap() {
        return includeBootstrap;
    }

    /**
     * The public sandbox API gives no class loader here, so matchers see a ClassInfo without one
     * (witness classes are then looked up in the system loader).
     */
    @Override
    public boolean doClassFilter(int access, String className, String superClassType,
                                 String[] interfaceTypes, String[] annotationTypes) {
        // Exclusion is checked before the cache, so an excluded name is never cached or
        // registered.
        if (isExcludedClass(className)) {
            return false;
        }
        Boolean matched = classFilterCache.get(className);
        // A cached match skips the matchers and router registration and only refreshes the
        // ThreadLocal for the method callbacks that follow.
        if (Boolean.TRUE.equals(matched)) {
            currentClassHolder.set(className);
            return true;
        }

        matched = false;
        ClassInfo classInfo = new ClassInfo(access, className, superClassType, interfaceTypes, annotationTypes, null);
        // Every matching plugin is registered for the class, not just the first, so one class can
        // carry several plugins.
        for (AspectPlugin plugin : plugins) {
            boolean pluginMatched = plugin.getPointcut().getClassMatcher().isMatched(className, classInfo);
            if (pluginMatched) {
                router.registerClass(className, plugin);
                matched = true;
            }
        }
        // A non-match leaves the ThreadLocal as it was, so it still holds the class last matched
        // on this thread.
        classFilterCache.put(className, matched);
        if (matched) {
            currentClassHolder.set(className);
        }
        return matched;
    }

    @Override
    public boolean doMethodFilter(int access, String methodName,
                                  String[] parameterTypes, String[] throwsTypes, String[] annotationTypes) {
        String currentClass = currentClassHolder.get();
        // Null means no class has matched on this thread, so no method is selected.
        if (currentClass == null) {
            LOGGER.error("current class not found, method={}", methodName);
            return false;
        }
        // Uses the router's list for this class rather than this filter's plugins, so only plugins
        // whose class matcher accepted the class are tried.
        List<AspectPlugin> plugins = router.classPlugins(currentClass);
        // An empty or missing list here means the class's registration was dropped from the
        // router's bounded cache.
        if (plugins == null || plugins.isEmpty()) {
            LOGGER.error("plugins not found, class={} method={}", currentClass, methodName);
            return false;
        }

        MethodInfo methodInfo = new MethodInfo(access, methodName, parameterTypes, throwsTypes, annotationTypes);
        boolean matched = false;
        for (AspectPlugin plugin : plugins) {
            boolean pluginMatched = plugin.getPointcut().getMethodMatcher().isMatched(methodName, methodInfo);
            if (pluginMatched) {
                // Built from parameter type names; SandboxEventListener rebuilds it from the
                // method descriptor, and both must refer to the same method.
                MethodIdentifier identifier = new MethodIdentifier(currentClass, methodName, parameterTypes);
                router.registerMethod(currentClass, identifier, plugin);
                matched = true;
            }
        }

        return matched;
    }

    /**
     * 过滤三方插件不想观察到的类
     */
    public static boolean isExcludedClass(String className) {
        // className must be non-null; a name that matches no prefix in either list is not
        // excluded.
        for (String pkg : WHITE_PACKAGES) {
            if (className.startsWith(pkg)) {
                return false;
            }
        }
        for (String pkg : BLACK_PACKAGES) {
            if (className.startsWith(pkg)) {
                return true;
            }
        }
        return false;
    }

}
