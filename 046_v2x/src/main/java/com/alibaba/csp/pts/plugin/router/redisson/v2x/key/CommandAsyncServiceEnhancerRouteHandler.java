/*
 * Runs before each intercepted CommandAsyncService async call to check the command's keys against
 * data-check rules and, for traffic carrying the REDIRECT test bag, route those keys through
 * RedisKeyRouter. A parser chosen by command name finds the key positions. Rules for both steps
 * are looked up under the Redis URI from RedissonRouteAdapter. No work happens after the call or
 * on failure.
 */
package com.alibaba.csp.pts.plugin.router.redisson.v2x.key;

import com.alibaba.csp.pts.config.manager.RouteConfigManager;
import com.alibaba.csp.pts.config.manager.SystemConfigManager;
import com.alibaba.csp.pts.config.manager.holder.RedisConfigHolder;
import com.alibaba.csp.pts.model.config.route.BaseDataCheckRule;
import com.alibaba.csp.pts.model.config.route.redis.route.RedisKeyRouteRule;
import com.alibaba.csp.pts.model.exception.PtsBlockException;
import com.alibaba.csp.pts.plugin.common.redis.RedisExpireRouter;
import com.alibaba.csp.pts.plugin.common.redis.RedisKeyRouter;
import com.alibaba.csp.pts.plugin.common.redis.RedisSecurityChecker;
import com.alibaba.csp.pts.plugin.router.redisson.v2x.RedissonRouteAdapter;
import com.alibaba.csp.pts.tracer.TestBagEnum;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.util.redis.CommandExpire;
import com.alibaba.csp.pts.util.redis.CommandParser;
import com.alibaba.csp.pts.util.redis.CommandParserFactory;
import com.taobao.csp.ahas.service.bridge.aop.plugin.EnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

import java.util.List;

import org.redisson.client.protocol.RedisCommand;
import org.redisson.command.CommandAsyncService;

public class CommandAsyncServiceEnhancerRouteHandler implements EnhancerHandler {
    @Override
    public boolean accept(InvokeEvent event) {
        return true;
    }

    @Override
    public void beforeAdvice(InvokeEvent event) {
        // Returns before any parsing when data checking is off and the trace lacks the REDIRECT
        // test bag, since neither later step would run.
        if (!RouteConfigManager.enableDataCheck() && !TracerFactory.getTracer().hasTestBag(TestBagEnum.REDIRECT)) {
            return;
        }
        CommandAsyncService target = (CommandAsyncService) event.getTarget();
        // Arguments 3 and 4 are the RedisCommand and Object[] of the async signature fixed by
        // CommandAsyncServicePointcut, so changing that signature shifts these indexes.
        RedisCommand command = (RedisCommand) event.getMethodArg(3);
        Object[] commandArgs = (Object[]) event.getMethodArg(4);
        CommandParser parser = CommandParserFactory.getParser(command.getName());
        // Key positions are computed once and shared by the security check and the key routing
        // below.
        List<Integer> keyIndex = parser.keyIndex(command.getName(), commandArgs);
        String redisUri = RedissonRouteAdapter.getRpcEndpoint(target);
        RedisConfigHolder configHolder = RouteConfigManager.getRedisConfigHolder();
        if (RouteConfigManager.enableDataCheck()) {
            List<BaseDataCheckRule> rules = configHolder.getCheckRules(redisUri);
            RedisSecurityChecker.check(rules, keyIndex, command.getName(), commandArgs);
        }

        // Data checking has run for all traffic by this point, but key routing continues only for
        // REDIRECT traffic.
        if (!TracerFactory.getTracer().hasTestBag(TestBagEnum.REDIRECT)) {
            return;
        }
        RedisKeyRouteRule rule = configHolder.getRouteRule(redisUri, RedisKeyRouteRule.class);
        // In strict routing mode, a URI with no route rule blocks the call with PtsBlockException;
        // otherwise a null rule is still passed to RedisKeyRouter.
        if (rule == null && SystemConfigManager.isInStrictRoutingMode()) {
            throw new PtsBlockException("strict mode, redis not configured " + redisUri);
        }
        boolean shadowed = RedisKeyRouter.route(rule, keyIndex, command.getName(), commandArgs);
        // The expiry is routed only after the keys were shadowed, and only when the parser finds
        // an expire time in the command.
        if (shadowed) {
            CommandExpire expire = parser.expireTime(command.getName(), commandArgs);
            if (expire != null) {
                RedisExpireRouter.route(rule, expire, command.getName(), commandArgs);
            }
        }
    }

    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) {

    }

    @Override
    public void throwAdvice(InvokeEvent event, Throwable throwable) {

    }
}
