/*
 * Runs before each intercepted CommandArgs constructor and swaps its first argument, the Redis
 * codec, for a wrapped one. When the current trace carries the REDIRECT test bag, the raw codec is
 * first wrapped by the shadow-key codec. The result is then wrapped by the security codec in every
 * case. The after and throw advices do nothing.
 */
package com.alibaba.csp.pts.plugin.router.lettuce.v5x;

import com.alibaba.csp.pts.plugin.router.lettuce.v5x.codec.PtsSecurityCodecWrapper;
import com.alibaba.csp.pts.plugin.router.lettuce.v5x.codec.PtsShadowKeyCodecWrapper;
import com.alibaba.csp.pts.tracer.TestBagEnum;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.taobao.csp.ahas.service.bridge.aop.field.PTSFieldLazyGetter;
import com.taobao.csp.ahas.service.bridge.aop.plugin.EnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

import io.lettuce.core.codec.RedisCodec;
import io.lettuce.core.protocol.CommandArgs;

import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class CommandArgsEnhancerRouteHandler implements EnhancerHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(CommandArgsEnhancerRouteHandler.class);

    @Override
    public boolean accept(InvokeEvent event) {
        // Every event is accepted, so the pointcut alone decides which calls reach beforeAdvice.
        return true;
    }

    @Override
    public void beforeAdvice(InvokeEvent event) {
        CommandArgs instance = (CommandArgs)event.getTarget();
        RedisCodec rawCodec = (RedisCodec)event.getMethodArg(0);
        // The shadow wrapper sits inside the security wrapper, so the security check in encodeKey
        // sees the caller's original key before the inner delegate rewrites it.
        if (TracerFactory.getTracer().hasTestBag(TestBagEnum.REDIRECT)) {
            rawCodec = createShadowRedisCodec(instance, rawCodec);
        }
        RedisCodec newCodec = createPtsRedisCodec(instance, rawCodec);
        // The constructor then proceeds with the wrapper, and both wrappers read command details
        // later through lazy getters over this same CommandArgs instance.
        event.setMethodArg(0, newCodec);
    }

    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) {

    }

    @Override
    public void throwAdvice(InvokeEvent event, Throwable tx) {

    }

    private RedisCodec createPtsRedisCodec(CommandArgs commandArgs, RedisCodec rawCodec) {
        return PtsSecurityCodecWrapper.create(rawCodec, new PTSFieldLazyGetter(commandArgs));
    }

    private RedisCodec createShadowRedisCodec(CommandArgs commandArgs, RedisCodec rawCodec) {
        return PtsShadowKeyCodecWrapper.create(rawCodec, new PTSFieldLazyGetter(commandArgs));
    }
}
