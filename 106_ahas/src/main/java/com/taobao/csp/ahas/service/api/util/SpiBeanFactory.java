package com.taobao.csp.ahas.service.api.util;

import com.google.inject.Injector;

import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out one instance per type: the first implementation listed in
 * META-INF/services/&lt;type&gt;, found through the set class loader. Its {@code @Inject} members are
 * filled by {@link #INJECTOR} when that is set.
 */
public class SpiBeanFactory {

    public static Injector INJECTOR;

    private static volatile ClassLoader classLoader;

    private static final Map<Class<?>, Object> BEANS = new ConcurrentHashMap<Class<?>, Object>();

    public static void setClassLoader(ClassLoader loader) {
        classLoader = loader;
    }

    /**
     * @return the instance, or null if no implementation is listed
     */
    public static synchronized <T> T getInstance(Class<T> type) {
        Object bean = BEANS.get(type);
        if (bean == null) {
            ClassLoader loader = classLoader != null ? classLoader : SpiBeanFactory.class.getClassLoader();
            Iterator<T> iterator = ServiceLoader.load(type, loader).iterator();
            if (!iterator.hasNext()) {
                return null;
            }
            bean = iterator.next();
            BEANS.put(type, bean);
            if (INJECTOR != null) {
                INJECTOR.injectMembers(bean);
            }
        }
        return type.cast(bean);
    }
}
