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
        // instance. All later builders share whichever one was stored last.
        if(sentinelGrpcClientInterceptor == null){
            Class<?> sentinelGrpcClientInterceptorClass = SentinelClassLoaderHolder.getSentinelClassLoader(classLoader)
                    .loadClass("com.alibaba.csp.sentinel.adapter.grpc.client.SentinelGrpcClientInterceptor");
            sentinelGrpcClientInterceptor = sentinelGrpcClientInterceptorClass.newInstance();
        }
        // Runs on every build call, so building twice from one builder adds the interceptor twice.
        interceptors.add(sentinelGrpcClientInterceptor);
    }

}
