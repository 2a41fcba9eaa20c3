/*
 * Records the endpoint of each new BinaryJedis or BinaryJedisCluster and hands it to the object
 * that later runs commands. beforeAdvice stores a host:port string on the instance through
 * PTSFieldAccessor. afterAdvice reads that string back once the constructor returns and copies it
 * onto the instance's client or connectionHandler field. An EnhancerBarrier keyed on thread and
 * event id gates both steps, and each advice returns early when the barrier refuses.
 */
package com.alibaba.csp.pts.plugin.initializer.jedis.v2x;

import com.alibaba.csp.pts.util.reflect.ReflectUtil;
import com.taobao.csp.ahas.service.bridge.aop.field.PTSFieldAccessor;
import com.taobao.csp.ahas.service.bridge.aop.plugin.EnhancerBarrier;
import com.taobao.csp.ahas.service.bridge.aop.plugin.EnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

import redis.clients.jedis.BinaryJedis;
import redis.clients.jedis.BinaryJedisCluster;

public class JedisEnhancerEndpointHandler implements EnhancerHandler {

    private EnhancerBarrier barrier = new EnhancerBarrier();

    @Override
    public boolean accept(InvokeEvent event) {
        return true;
    }

    @Override
    public void beforeAdvice(InvokeEvent event) {
        final Thread thread = Thread.currentThread();
        // If the barrier refuses entry, nothing is recorded for this call.
        if (!barrier.tryEnter(thread, event.getId())) {
            return;
        }
        String endpoint = JedisAttachAdapter.getHostAndPorts(event);
        // The endpoint is kept on the target itself so that afterAdvice can read it back.
        PTSFieldAccessor.setFieldValue(event.getTarget(), endpoint);
    }

    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) {
        final Thread thread = Thread.currentThread();
        if (!barrier.tryExit(thread, event.getId())) {
            return;
        }
        // Reads back the string that beforeAdvice stored on this same target.
        String endpoint = (String) PTSFieldAccessor.getFieldValue(event.getTarget(), String.class);
        // A BinaryJedis passes the endpoint on through its client field. If that field is absent
        // or null, the method stops without copying.
        if (event.getTarget() instanceof BinaryJedis) {
            Object client = ReflectUtil.getFieldValueQuietly(event.getTarget(), "client");
            if (client == null) {
                return;
            }
            PTSFieldAccessor.setFieldValue(client, endpoint);
        }
        // For a cluster, the endpoint goes to connectionHandler.
        // JedisClusterCommandEnhancerHandler reads it there when commands execute.
        if (event.getTarget() instanceof BinaryJedisCluster) {
            Object connectionHandler = ReflectUtil.getFieldValueQuietly(event.getTarget(), "connectionHandler");
            if (connectionHandler == null) {
                return;
            }
            PTSFieldAccessor.setFieldValue(connectionHandler, endpoint);

        }
    }

    @Override
    public void throwAdvice(InvokeEvent event, Throwable throwable) {
        final Thread thread = Thread.currentThread();
        // This only releases the barrier. A failed constructor gets no endpoint copied to its
        // client or connection handler.
        if (!barrier.tryExit(thread, event.getId())) {
            return;
        }
    }

}
