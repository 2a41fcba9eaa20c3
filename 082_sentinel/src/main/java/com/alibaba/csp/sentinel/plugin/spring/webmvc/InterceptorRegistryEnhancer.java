/*
 * Runs after the matched method returns and edits the interceptor list it returned, in place. If
 * no element's simple class name contains SentinelWebInterceptor, it loads that interceptor class
 * through the Sentinel class loader for the caller's class loader. It then inserts an instance at
 * index 0, ahead of every interceptor already registered. One instance is cached in a static field
 * and reused while the loaded class stays the same.
 */
package com.alibaba.csp.sentinel.plugin.spring.webmvc;

import com.taobao.csp.ahas.service.bridge.aop.plugin.AfterEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;
import com.taobao.csp.ahas.service.bridge.classloader.SentinelClassLoaderHolder;

import java.util.List;

public class InterceptorRegistryEnhancer extends AfterEnhancer {

    /**
     * Created once and shared across registries that load the same interceptor class; the check
     * is not synchronized, so concurrent first calls may each create one.
     */
    private static Object sentinelWebInterceptor;
    private static final String SENTINEL_INTERCEPTOR_CLASS = "com.alibaba.csp.sentinel.adapter.spring.webmvc.SentinelWebInterceptor";

    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) throws Exception {
        ClassLoader classLoader = event.getClassLoader();
        // The returned list must accept add(0, ...); a null result leaves nothing to change.
        List<Object> returnInterceptors = (List) returnValue;
        if (returnInterceptors == null) {
            return;
        }

        boolean alreadyRegistered = false;
        for (Object interceptor : returnInterceptors) {
            // Matching on the simple name, not on Class identity, also detects an interceptor
            // whose class came from another loader.
            if (interceptor.getClass().getSimpleName().contains("SentinelWebInterceptor")) {
                alreadyRegistered = true;
                break;
            }
        }

        // 没有相关插件，需要注册，并且优先级最高
        if (!alreadyRegistered) {
            Class<?> sentinelWebInterceptorClass = SentinelClassLoaderHolder.getSentinelClassLoader(classLoader).loadClass(SENTINEL_INTERCEPTOR_CLASS);
            Object interceptorInstance = sentinelWebInterceptor;
            // Each Sentinel class loader yields its own Class object, so a registry in a second
            // application gets a fresh instance instead of the cached one.
            if (interceptorInstance == null || interceptorInstance.getClass() != sentinelWebInterceptorClass) {
                interceptorInstance = sentinelWebInterceptorClass.newInstance();
                sentinelWebInterceptor = interceptorInstance;
            }
            returnInterceptors.add(0, interceptorInstance);
        }
    }

}
