package com.alibaba.csp.sentinel.adapter.grpc.server;

import com.taobao.csp.ahas.service.bridge.aop.plugin.BeforeEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;
import com.taobao.csp.ahas.service.bridge.classloader.SentinelClassLoaderHolder;
import com.taobao.csp.ahas.service.bridge.util.ReflectUtil;

import java.util.List;

/**
 * Runs before each matched server build call and adds the Sentinel server interceptor to the
 * builder's interceptor list.
 */
public class AbstractServerImplBuilderEnhancer extends BeforeEnhancer {

    private static Object sentinelGrpcServerInterceptor = null;

    @Override
    public void beforeAdvice(InvokeEvent event) throws Exception {
        ClassLoader classLoader = event.getClassLoader();
        List<Object> interceptors = (List<Object>) ReflectUtil.getFieldValue(event.getTarget(), "interceptors", true);
        // The class is loaded through the Sentinel class loader tied to the event's loader. An
        // instance is cached statically per interceptor class, and the unsynchronized check may
        // create more than one instance under a race.
        Class<?> sentinelGrpcServerInterceptorClass = SentinelClassLoaderHolder.getSentinelClassLoader(classLoader)
                .loadClass("com.alibaba.csp.sentinel.adapter.grpc.server.SentinelGrpcServerInterceptor");
        Object interceptor = sentinelGrpcServerInterceptor;
        if(interceptor == null || interceptor.getClass() != sentinelGrpcServerInterceptorClass){
            interceptor = sentinelGrpcServerInterceptorClass.newInstance();
            sentinelGrpcServerInterceptor = interceptor;
        }
        // The interceptor is added on every build call, so repeated builds add duplicates.
        interceptors.add(interceptor);
    }

}
