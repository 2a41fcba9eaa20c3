/*
 * Checks and rewrites Redis keys for test traffic before each intercepted Connection.sendCommand.
 * It parses the command's key positions and derives the endpoint string. When data checking is on,
 * it runs that endpoint's check rules. Only when the current trace carries the REDIRECT test bag
 * does it apply the endpoint's key route rule and then its expiry rule. It does no work after the
 * call returns or throws.
 */
package com.alibaba.csp.pts.plugin.router.jedis.v2x.key;

import com.alibaba.csp.pts.config.manager.RouteConfigManager;
import com.alibaba.csp.pts.config.manager.SystemConfigManager;
import com.alibaba.csp.pts.config.manager.holder.RedisConfigHolder;
import com.alibaba.csp.pts.model.config.route.BaseDataCheckRule;
import com.alibaba.csp.pts.model.config.route.redis.route.RedisKeyRouteRule;
import com.alibaba.csp.pts.model.exception.PtsBlockException;
import com.alibaba.csp.pts.plugin.common.redis.RedisExpireRouter;
import com.alibaba.csp.pts.plugin.common.redis.RedisKeyRouter;
import com.alibaba.csp.pts.plugin.common.redis.RedisSecurityChecker;
import com.alibaba.csp.pts.plugin.router.jedis.v2x.JedisRouteAdapter;
import com.alibaba.csp.pts.tracer.TestBagEnum;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.util.redis.CommandExpire;
import com.alibaba.csp.pts.util.redis.CommandParser;
import com.alibaba.csp.pts.util.redis.CommandParserFactory;
import com.taobao.csp.ahas.service.bridge.aop.plugin.EnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

import java.util.List;

import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

import redis.clients.jedis.Protocol;

public class ConnectionEnhancerRouteHandler implements EnhancerHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConnectionEnhancerRouteHandler.class);

    @Override
    public boolean accept(InvokeEvent invokeEvent) {
        return true;
    }

    @Override
    public void beforeAdvice(InvokeEvent invokeEvent) {
        // Skip all parsing when neither checking nor redirecting is needed, so ordinary traffic
        // pays only for two flag lookups.
        if (!RouteConfigManager.enableDataCheck() && !TracerFactory.getTracer().hasTestBag(TestBagEnum.REDIRECT)) {
            return;
        }

        // Argument positions follow the pointcut's sendCommand(Protocol.Command, byte[][])
        // signature, so these casts depend on that matcher.
        Protocol.Command command = (Protocol.Command)invokeEvent.getMethodArg(0);
        byte[][] args = (byte[][])invokeEvent.getMethodArg(1);
        CommandParser parser = CommandParserFactory.getParser(command.name());
        // Key positions are computed once and shared by the security check and the key router.
        List<Integer> keyIndex = parser.keyIndex(command.name(), args);
        // The endpoint string, with "?" in place of a missing host or database, is the lookup key
        // for both the check rules and the route rule.
        String redisUri = JedisRouteAdapter.getRpcEndpoint(invokeEvent);

        RedisConfigHolder configHolder = RouteConfigManager.getRedisConfigHolder();
        if (RouteConfigManager.enableDataCheck()) {
            List<BaseDataCheckRule> rules = configHolder.getCheckRules(redisUri);
            RedisSecurityChecker.check(rules, keyIndex, command.name(), args);
        }

        if (!TracerFactory.getTracer().hasTestBag(TestBagEnum.REDIRECT)) {
            return;
        }

        RedisKeyRouteRule rule = configHolder.getRouteRule(redisUri, RedisKeyRouteRule.class);
        // With no route rule the command goes out unrouted, unless strict routing mode is on. In
        // that case the throw blocks the command before it is sent.
        if (rule == null && SystemConfigManager.isInStrictRoutingMode()) {
            throw new PtsBlockException("strict mode, redis not configured " + redisUri);
        }

        boolean shadowed = RedisKeyRouter.route(rule, keyIndex, command.name(), args);
        if (shadowed) {
            // Expiry routing runs only when the router reports that keys were shadowed, and only
            // for commands whose parser yields an expire time.
            CommandExpire expire = parser.expireTime(command.name(), args);
            if (expire!=null) {
                RedisExpireRouter.route(rule, expire, command.name(), args);
            }
        }
    }

    /**
     * No post-call or failure handling is needed, because every effect happens before the command
     * is sent.
     */
    @Override
    public void afterAdvice(InvokeEvent invokeEvent, Object o) {

    }

    @Override
    public void throwAdvice(InvokeEvent invokeEvent, Throwable throwable) {

    }
}
