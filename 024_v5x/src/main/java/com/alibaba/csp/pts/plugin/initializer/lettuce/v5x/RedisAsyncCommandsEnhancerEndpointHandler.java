/*
 * After an AbstractRedisAsyncCommands object is built, attaches a PTSFieldLazyGetter to its
 * command builder. The getter wraps the connection passed to the constructor, rather than any
 * value read from that connection at construction time.
 */
package com.alibaba.csp.pts.plugin.initializer.lettuce.v5x;

import com.alibaba.csp.pts.util.reflect.ReflectUtil;
import com.taobao.csp.ahas.service.bridge.aop.field.PTSFieldAccessor;
import com.taobao.csp.ahas.service.bridge.aop.field.PTSFieldLazyGetter;
import com.taobao.csp.ahas.service.bridge.aop.plugin.EnhancerBarrier;
import com.taobao.csp.ahas.service.bridge.aop.plugin.EnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

import io.lettuce.core.AbstractRedisAsyncCommands;
import io.lettuce.core.api.StatefulConnection;

public class RedisAsyncCommandsEnhancerEndpointHandler implements EnhancerHandler {

    private EnhancerBarrier barrier = new EnhancerBarrier();

    @Override
    public boolean accept(InvokeEvent event) {
        return true;
    }

    @Override
    public void beforeAdvice(InvokeEvent event) {

    }

    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) {
        AbstractRedisAsyncCommands target = (AbstractRedisAsyncCommands) event.getTarget();
        String fieldName = "commandBuilder";
        // The builder is read reflectively by the field name commandBuilder; when that yields
        // null, nothing is attached and the advice ends.
        Object commandBuilder = ReflectUtil.getFieldValueQuietly(target, fieldName);
        if (commandBuilder == null) {
            return;
        }

        // Argument 0 of the constructor is taken as the connection. This runs in afterAdvice
        // because commandBuilder is only assigned once construction has finished.
        StatefulConnection connection = (StatefulConnection) event.getMethodArg(0);
        PTSFieldLazyGetter lazyFetcher = new PTSFieldLazyGetter(connection);
        PTSFieldAccessor.setFieldValue(commandBuilder, lazyFetcher);
    }

    @Override
    public void throwAdvice(InvokeEvent event, Throwable throwable) {

    }

}
