package com.alibaba.csp.sentinel.adapter.spring.beanfactory.tools;

import java.lang.reflect.Method;

/**
 * Helpers for the RPC bean post-processor.
 */
public final class SentinelRpcUtils {

    private static final boolean DUBBO_REFERENCE_PRESENT = isPresent("org.apache.dubbo.config.annotation.DubboReference");

    /**
     * @return whether Apache Dubbo's {@code @DubboReference} can be loaded
     */
    public static boolean isDubbo276OrAboveExists() {
        return DUBBO_REFERENCE_PRESENT;
    }

    /**
     * Resource name in the form Sentinel's RPC adapters use, e.g.
     * {@code com.foo.HelloService:hello(java.lang.String)}.
     */
    public static String getResourceName(Class<?> interfaceClass, Method method) {
        StringBuilder name = new StringBuilder(interfaceClass.getName()).append(':').append(method.getName()).append('(');
        Class<?>[] parameterTypes = method.getParameterTypes();
        for (int i = 0; i < parameterTypes.length; i++) {
            if (i > 0) {
                name.append(',');
            }
            name.append(parameterTypes[i].getName());
        }
        return name.append(')').toString();
    }

    private static boolean isPresent(String className) {
        try {
            Class.forName(className, false, SentinelRpcUtils.class.getClassLoader());
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    private SentinelRpcUtils() {}
}
