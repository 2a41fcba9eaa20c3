package com.alibaba.csp.sentinel.adapter.mybatis;

import com.taobao.csp.ahas.service.bridge.aop.plugin.AfterEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;
import com.taobao.csp.ahas.service.bridge.classloader.SentinelClassLoaderHolder;

import java.lang.reflect.Method;

public class MyBatisRegistryEnhancer extends AfterEnhancer {

    private static Object sentinelMybatisMapperInterceptor;

    private static final String SENTINEL_INTERCEPTOR_CLASS = "com.alibaba.csp.sentinel.adapter.mybatis.SentinelMyBatisMapperInterceptor";

    private static final String MYBATIS_INTERCEPTOR_CLASS = "org.apache.ibatis.plugin.Interceptor";

    private static final String MYBATIS_INTERCEPTOR_CHAIN_ADD_INTERCEPTOR = "addInterceptor";

    /**
     * Registers the Sentinel MyBatis interceptor into the freshly constructed interceptor chain via reflection.
     */
    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) throws Exception {
        ClassLoader classLoader = event.getClassLoader();
        Object target = event.getTarget();

        Class<?> interceptorClazz = SentinelClassLoaderHolder.getSentinelClassLoader(classLoader)
                .loadClass(MYBATIS_INTERCEPTOR_CLASS);

        // One interceptor instance is shared across chains whose loader sees the same Interceptor
        // type; the null check is not synchronized, so concurrent first calls may each create one,
        // and the last assignment wins.
        Object interceptor = sentinelMybatisMapperInterceptor;
        if (interceptor == null || !interceptorClazz.isInstance(interceptor)) {
            // Both classes are loaded through the Sentinel class loader for the application
            // loader, so the parameter type matches the one the interceptor implements.
            Class<?> sentinelMybatisInterceptorClass = SentinelClassLoaderHolder.getSentinelClassLoader(classLoader)
                    .loadClass(SENTINEL_INTERCEPTOR_CLASS);
            interceptor = sentinelMybatisInterceptorClass.newInstance();
            sentinelMybatisMapperInterceptor = interceptor;
        }

        // getDeclaredMethod finds addInterceptor only if declared on the exact runtime class, not
        // inherited.
        Method addInterceptorMethod = target.getClass().getDeclaredMethod(MYBATIS_INTERCEPTOR_CHAIN_ADD_INTERCEPTOR,
                interceptorClazz);
        // Runs after each chain constructor, so every new chain gets the interceptor added once.
        addInterceptorMethod.invoke(target, interceptor);
    }
}
