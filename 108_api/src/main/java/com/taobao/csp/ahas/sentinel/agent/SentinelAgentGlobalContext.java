package com.taobao.csp.ahas.sentinel.agent;

/**
 * What the agent plugins learn about the application at run time: its Spring context and the class
 * loaders its classes come from.
 */
public final class SentinelAgentGlobalContext {

    private static volatile Object springContext;
    private static volatile ClassLoader springClassLoader;
    private static volatile ClassLoader appContextClassLoader;

    private SentinelAgentGlobalContext() {
    }

    public static void setSpringContext(Object context) {
        springContext = context;
    }

    public static void setSpringClassLoader(ClassLoader classLoader) {
        springClassLoader = classLoader;
    }

    /**
     * @return the loader of the Spring context, else the application loader the Spring Boot launcher
     * created (Spring's classes come from there too), else null
     */
    public static ClassLoader getSpringClassLoader() {
        ClassLoader classLoader = springClassLoader;
        return classLoader != null ? classLoader : appContextClassLoader;
    }

    /**
     * Records the application loader, e.g. the one a Spring Boot fat-jar launcher created.
     */
    public static void updateAppContextClassLoader(ClassLoader classLoader) {
        appContextClassLoader = classLoader;
    }
}
