/*
 * Carries the cluster endpoint through each JedisClusterCommand. On entry to execute, the endpoint
 * stored on the command's connectionHandler is copied onto the client of the BinaryJedis passed as
 * the first argument. On exit from any matched method, if the current trace holds the REDIRECT
 * test bag, the endpoint is formatted by JedisAttachAdapter.handleEndpoint and stored with
 * ThreadLocalUtils for this thread. Both steps rely on JedisEnhancerEndpointHandler having stored
 * the endpoint on the cluster's connectionHandler when the cluster was built.
 */
package com.alibaba.csp.pts.plugin.initializer.jedis.v2x.command;

import com.alibaba.csp.pts.plugin.initializer.jedis.v2x.JedisAttachAdapter;
import com.alibaba.csp.pts.tracer.TestBagEnum;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.util.redis.ThreadLocalUtils;
import com.alibaba.csp.pts.util.reflect.ReflectUtil;
import com.taobao.csp.ahas.service.bridge.aop.field.PTSFieldAccessor;
import com.taobao.csp.ahas.service.bridge.aop.plugin.EnhancerBarrier;
import com.taobao.csp.ahas.service.bridge.aop.plugin.EnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

import redis.clients.jedis.BinaryJedis;

public class JedisClusterCommandEnhancerHandler implements EnhancerHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(JedisClusterCommandEnhancerHandler.class);

    private EnhancerBarrier barrier = new EnhancerBarrier();

    @Override
    public boolean accept(InvokeEvent event) {
        return true;
    }

    @Override
    public void beforeAdvice(InvokeEvent event) {
        final Thread thread = Thread.currentThread();
        if (!barrier.tryEnter(thread, event.getId())) {
            return;
        }
        // Constructor calls pass the barrier but copy nothing. Only execute receives a connection
        // as its first argument.
        if ("execute".equals(event.getMethodName())) {
            Object connectionHandler = ReflectUtil.getFieldValueQuietly(event.getTarget(), "connectionHandler");
            if (connectionHandler == null) {
                return;
            }
            // The first argument of execute is cast to BinaryJedis, the connection used for this
            // command.
            BinaryJedis jedis = (BinaryJedis) event.getMethodArg(0);
            Object client = ReflectUtil.getFieldValueQuietly(jedis, "client");
            if (client == null) {
                return;
            }
            String endPoint = (String) PTSFieldAccessor.getFieldValue(connectionHandler, String.class);
            PTSFieldAccessor.setFieldValue(client, endPoint);
        }
    }

    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) {
        final Thread thread = Thread.currentThread();
        if (!barrier.tryExit(thread, event.getId())) {
            return;
        }
        // Without the REDIRECT test bag, nothing is placed in the thread local.
        if (!TracerFactory.getTracer().hasTestBag(TestBagEnum.REDIRECT)) {
            return;
        }
        Object connectionHandler = ReflectUtil.getFieldValueQuietly(event.getTarget(), "connectionHandler");
        // This runs after constructors and execute alike. A null or empty endpoint becomes "?" in
        // handleEndpoint before the database-0 formatting.
        String endpoint = (String) PTSFieldAccessor.getFieldValue(connectionHandler, String.class);
        String redisUri = JedisAttachAdapter.handleEndpoint(endpoint);
        ThreadLocalUtils.set(redisUri);
    }

    @Override
    public void throwAdvice(InvokeEvent event, Throwable throwable) {
        final Thread thread = Thread.currentThread();
        // This only releases the barrier. A failing command stores nothing in the thread local.
        if (!barrier.tryExit(thread, event.getId())) {
            return;
        }
    }

}
