/*
 * A jvm-sandbox listener that runs before an intercepted call whose arguments are lists of
 * archives. It collects each archive's URL and drops any that the compatibility check flags as an
 * open-source Sentinel jar. It then calls the target's createClassLoader(URL[]) by reflection with
 * the remaining URLs and forces the intercepted method to return that loader. If anything fails,
 * the error is logged and the intercepted method runs with its own arguments.
 */
package com.taobao.csp.ahas.module.sentinel.compatibility;

import com.taobao.csp.ahas.middleware.logger.Logger;
import com.taobao.csp.ahas.module.sentinel.SentinelOpenSourceCompatibilityUtil;
import com.taobao.csp.ahas.service.bridge.logger.LoggerInit;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import pts.shade.com.alibaba.jvm.sandbox.api.ProcessControlException;
import pts.shade.com.alibaba.jvm.sandbox.api.event.BeforeEvent;
import pts.shade.com.alibaba.jvm.sandbox.api.event.Event;
import pts.shade.com.alibaba.jvm.sandbox.api.listener.EventListener;

public class SpringBootClassLoaderEventListener implements EventListener {
    private static final Logger LOGGER = LoggerInit.LOGGER;

    /**
     * Overwritten on every handled event with the loader just created, or null when reflection
     * failed.
     */
    private Object loader;

    @Override
    public void onEvent(Event event) throws Throwable {
        if (event instanceof BeforeEvent) {
            BeforeEvent beforeEvent = (BeforeEvent) event;
            Object target = beforeEvent.target;

            try {
                Object[] parameters = beforeEvent.argumentArray;
                List<URL> urls = new ArrayList<URL>(64);
                // Each argument is cast to List; a non-list argument throws ClassCastException,
                // which is caught below, so the original call proceeds.
                for (Object parameter : parameters) {
                    List<?> archives = (List)parameter;
                    for (Object archive : archives) {
                        URL url;
                        if (archive instanceof URL) {
                            url = (URL)archive;
                        } else {
                            // getDeclaredMethod looks only at the element's own class, not its
                            // superclasses, so getUrl must be declared there.
                            url = (URL)archive.getClass().getDeclaredMethod("getUrl").invoke(archive);
                        }
                        String path = url.toString();
                        // 这里对路径做了格式化
                        int idx = path.indexOf("/BOOT-INF/lib");
                        // Keeps only the part from "/BOOT-INF/lib" on. For example,
                        // "jar:file:/app-ahas.jar!/BOOT-INF/lib/sentinel-core-1.8.jar!/" becomes
                        // "/BOOT-INF/lib/sentinel-core-1.8.jar!/", so the outer jar's "ahas" no
                        // longer exempts it.
                        if (idx > 0) {
                            path = path.substring(idx);
                        }
                        if (SentinelOpenSourceCompatibilityUtil.isOpenSentinelConflictJar(path)) {
                            System.out.println("Sentinel open-source module detected, disabling the module: " + path);
                        } else {
                            urls.add(url);
                        }
                    }
                }
                loader = invokeMethod(target, "createClassLoader", urls.toArray(new URL[0]), URL[].class );
                // Makes the intercepted method return this loader without running its own body.
                // The loader is null if reflection failed; the original call then runs unchanged.
                if (loader != null) {
                    ProcessControlException.throwReturnImmediately(loader);
                }
            } catch (Throwable e) {
                // The immediate-return signal must reach the sandbox, so it is rethrown instead of
                // being logged.
                if (e instanceof ProcessControlException) {
                    throw e;
                }
                LOGGER.warn("Failed to handle SentinelOpenSourceCompatibility",e);
                e.printStackTrace();
            }
        }
    }


    /**
     * Walks from the runtime class up to, but not including, Object, and returns the first
     * declaration found. It returns null if no class in that chain declares the method.
     */
    public static Method getDeclaredMethod(Object object, String methodName, Class<?>... parameterTypes) {
        Class<?> clazz = object.getClass();
        for (; clazz != Object.class; clazz = clazz.getSuperclass()) {
            try {
                Method method = clazz.getDeclaredMethod(methodName, parameterTypes);
                return method;
            } catch (Throwable e) {
                // not declared here, try the superclass
            }
        }
        return null;
    }

    /**
     * Returns null when the method is not found or the call throws InvocationTargetException or
     * IllegalAccessException; the caller treats null as "leave the original call alone".
     */
    public static Object invokeMethod(Object object, String methodName, URL[] parameters, Class<?>... parameterTypes) {

        Method method = getDeclaredMethod(object, methodName, parameterTypes);
        if (method == null) {
            return null;
        }
        method.setAccessible(true);
        try {
            // The URL[] is wrapped in an Object[] so invoke passes it as one argument instead of
            // spreading its elements as separate arguments.
            return method.invoke(object, new Object[]{parameters});
        } catch (InvocationTargetException e) {
            LOGGER.warn("[AhasSandboxModule] failed to invoke method with exception", e);

        } catch (IllegalAccessException e) {
            LOGGER.warn("[AhasSandboxModule] failed to invoke method with exception", e);
        }
        return null;

    }
}
