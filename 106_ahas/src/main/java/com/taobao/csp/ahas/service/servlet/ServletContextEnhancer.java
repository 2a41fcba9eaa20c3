package com.taobao.csp.ahas.service.servlet;

import com.taobao.csp.ahas.middleware.logger.Logger;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;
import com.taobao.csp.ahas.service.bridge.logger.LoggerInit;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Once a ServletContext is constructed, adds Sentinel's servlet filter to it for every URL, so that
 * the web requests of the application become Sentinel resources. The servlet API is reached by
 * reflection, since it lives in the container's class loader; the filter class must be visible to
 * the context's (or the system) class loader, else nothing is added.
 */
public class ServletContextEnhancer implements Enhancer {

    private static final Logger LOGGER = LoggerInit.LOGGER;

    static final String FILTER_NAME = "AhasSentinelCommonFilter";
    static final String FILTER_CLASS = "com.alibaba.csp.sentinel.adapter.servlet.CommonFilter";

    @Override
    public void beforeAdvice(InvokeEvent event) throws Exception {
    }

    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) throws Exception {
        Object context = event.getTarget();
        // Tomcat's ApplicationContextFacade is built inside its ApplicationContext, which gets the filter
        if (context == null || context.getClass().getName().endsWith("Facade")) {
            return;
        }
        Class<?> filterClass = findFilterClass(context);
        if (filterClass == null) {
            LOGGER.warn("Sentinel servlet filter {} not found, {} left as is", FILTER_CLASS, context.getClass().getName());
            return;
        }
        try {
            Method addFilter = context.getClass().getMethod("addFilter", String.class, Class.class);
            addFilter.setAccessible(true);
            // null when a filter of this name is there already
            Object registration = addFilter.invoke(context, FILTER_NAME, filterClass);
            if (registration == null) {
                return;
            }
            Method addMapping = registration.getClass().getMethod("addMappingForUrlPatterns",
                java.util.EnumSet.class, boolean.class, String[].class);
            addMapping.setAccessible(true);
            addMapping.invoke(registration, null, false, new String[] {"/*"});
            LOGGER.info("Sentinel servlet filter added to {}", context.getClass().getName());
        } catch (Exception e) {
            // e.g. a context that is not being started yet
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            LOGGER.warn("Sentinel servlet filter not added to {}: {}", context.getClass().getName(), String.valueOf(cause));
        }
    }

    @Override
    public void throwAdvice(InvokeEvent event, Throwable throwable) throws Exception {
    }

    private Class<?> findFilterClass(Object context) {
        ClassLoader[] loaders = {context.getClass().getClassLoader(), Thread.currentThread().getContextClassLoader(),
            ClassLoader.getSystemClassLoader()};
        for (ClassLoader loader : loaders) {
            if (loader == null) {
                continue;
            }
            try {
                return Class.forName(FILTER_CLASS, false, loader);
            } catch (ClassNotFoundException e) {
                // try the next loader
            }
        }
        return null;
    }
}
