/*
 * Before the advised method runs, adds Sentinel's pre, post and error Zuul filters to the target
 * object's private filters map. The filter classes are loaded through the Sentinel class loader
 * derived from the given loader and instantiated reflectively. The resulting name-to-instance map
 * is cached statically and reused until the freshly loaded pre filter class is no longer the class
 * of the cached pre filter instance.
 */
package com.alibaba.csp.sentinel.adapter.gateway.zuul;

import com.taobao.csp.ahas.service.bridge.aop.plugin.SentinelBeforeEnhancerAdapter;
import com.taobao.csp.ahas.service.bridge.classloader.SentinelClassLoaderHolder;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class SpringCloudZuulEnhancer extends SentinelBeforeEnhancerAdapter {

    /**
     * Built once per filter class loader and shared, so every later call from that loader adds the
     * same three filter instances.
     */
    private static Map<String, Object> filterMap;

    @SuppressWarnings("unchecked")
    @Override
    public void beforeAdvice(ClassLoader classLoader, Object target, Method method, Object[] methodArguments) throws Exception {
        // getDeclaredField searches only the target's own class, so a target that merely inherits
        // filters throws NoSuchFieldException, which propagates out of the advice.
        Field field = target.getClass().getDeclaredField("filters");
        field.setAccessible(true);
        Map<String, Object> filters = (Map<String, Object>) field.get(target);
        Class<?> preFilterClass = SentinelClassLoaderHolder.getSentinelClassLoader(classLoader)
                .loadClass("com.alibaba.csp.sentinel.adapter.gateway.zuul.filters.SentinelZuulPreFilter");
        Map<String, Object> map = filterMap;
        // A class-identity mismatch means the Sentinel class loader now yields a different class,
        // so new instances are built instead of reusing ones from the old loader.
        if (map == null || map.get("sentinelZuulPreFilter").getClass() != preFilterClass) {
            map = new HashMap<>(8);
            addToMap("com.alibaba.csp.sentinel.adapter.gateway.zuul.filters.SentinelZuulPreFilter", classLoader, map);
            addToMap("com.alibaba.csp.sentinel.adapter.gateway.zuul.filters.SentinelZuulPostFilter", classLoader, map);
            addToMap("com.alibaba.csp.sentinel.adapter.gateway.zuul.filters.SentinelZuulErrorFilter", classLoader, map);
            filterMap = map;
        }
        // putAll overwrites any existing entries under the same three keys.
        filters.putAll(map);
    }

    private void addToMap(String filterClassName, ClassLoader classLoader, Map<String, Object> map) throws Exception {
        Class<?> klass = SentinelClassLoaderHolder.getSentinelClassLoader(classLoader).loadClass(filterClassName);
        Object filterInstance = klass.newInstance();
        // The key drops the package and lowercases the first letter, so SentinelZuulPreFilter
        // becomes sentinelZuulPreFilter, the exact key the cache check looks up.
        map.put(firstLetterToLower(klass.getSimpleName()), filterInstance);
    }

    private String firstLetterToLower(String str) {
        return str.substring(0, 1).toLowerCase() + str.substring(1);
    }
}
