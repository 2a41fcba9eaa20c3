package com.alibaba.csp.sentinel.adapter.grpc.client;

import com.taobao.csp.ahas.service.bridge.aop.plugin.BeforeEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;
import com.taobao.csp.ahas.service.bridge.classloader.SentinelClassLoaderHolder;
import com.taobao.csp.ahas.service.bridge.util.ReflectUtil;

import java.util.List;

/**
 * Runs before each matched build call, so the Sentinel client interceptor is added to the
 * builder's interceptor list before the channel is built.
 */
public class AbstractManagedChannelImplBuilderEnhancer extends BeforeEnhancer {

    private static Object sentinelGrpcClientInterceptor = null;

    @Override
    public void beforeAdvice(InvokeEvent event) throws Exception {
        ClassLoader classLoader = event.getClassLoader();
        List<Object> interceptors = (List<Object>) ReflectUtil.getFieldValue(event.getTarget(), "interceptors", true);
        // The lazy check is not synchronized, so two concurrent first calls may each create an
        // instance. Later builders whose loader gives the same interceptor class share whichever
        // one was stored last.
        Class<?> sentinelGrpcClientInterceptorClass = SentinelClassLoaderHolder.getSentinelClassLoader(classLoader)
                .loadClass("com.alibaba.csp.sentinel.adapter.grpc.client.SentinelGrpcClientInterceptor");
        Object interceptor = sentinelGrpcClientInterceptor;
        if(interceptor == null || interceptor.getClass() != sentinelGrpcClientInterceptorClass){
            interceptor = sentinelGrpcClientInterceptorClass.newInstance();
            sentinelGrpcClientInterceptor = interceptor;
        }
        // Runs on every build call, so building twice from one builder adds the interceptor twice.
        interceptors.add(interceptor);
    }

}
