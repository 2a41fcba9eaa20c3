/*
 * Tests the Redis routers and security checker against one configuration for a single endpoint,
 * loaded before all tests. route applies the routers in turn: it prefixes the keys the command
 * parser locates, caps the expire only when some key was changed, then turns every argument into a
 * String so results compare as text whether keys came as String or bytes. The data check runs the
 * same keys as normal and as load-test traffic.
 */
package com.alibaba.csp.pts.plugin.common.redis;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.csp.pts.config.manager.RouteConfigManager;
import com.alibaba.csp.pts.model.config.route.BaseDataCheckRule;
import com.alibaba.csp.pts.model.config.route.redis.route.RedisKeyRouteRule;
import com.alibaba.csp.pts.model.exception.PtsBlockException;
import com.alibaba.csp.pts.tracer.TestBagEnum;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.EmptyTracingHandler;
import com.alibaba.csp.pts.util.redis.CommandEncoder;
import com.alibaba.csp.pts.util.redis.CommandParser;
import com.alibaba.csp.pts.util.redis.CommandParserFactory;
import com.taobao.csp.third.com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pts.shade.com.alipay.common.tracer.core.holder.SofaTraceContextHolder;

/**
 * Key prefixing, expire capping and the key data check, with the rule of the configured endpoint,
 * applied to command arguments as the Redis routers do.
 */
class RedisRoutersTest {

    private static final String URI = "redis://127.0.0.1:6379/0";

    private static RedisKeyRouteRule rule;

    @BeforeAll
    static void config() {
        // Prefix pt_, key config excluded, expire capped at 60 seconds, and a check that takes the
        // digits after user: and compares them with offset 1000.
        RouteConfigManager.prepare(JSON.parseObject(("{'enableAgent': true, 'enableDataCheck': true, 'redis': [{'uri': '"
            + URI + "', 'routeRule': {'keyPrefix': 'pt_', 'excludeKeys': ['config'], 'expireTime': 60},"
            + " 'checkRules': [{'checkMethod': 1, 'rules': [{'regex': 'user:(\\\\d+)', 'group': 1, 'offset': 1000}]}]}]}")
            .replace('\'', '"'))).run();
        rule = RouteConfigManager.getRedisConfigHolder().getRouteRule(URI, RedisKeyRouteRule.class);
    }

    /** Routes the arguments like the routers: keys first, the expire only when a key was shadowed. */
    private static Object[] route(String command, Object... args) {
        CommandParser parser = CommandParserFactory.getParser(command);
        // The expire is routed only when route reports a changed key and the parser finds an
        // expire argument, so a call on an excluded key keeps its own expiry.
        if (RedisKeyRouter.route(rule, parser.keyIndex(command, args), command, args)
            && parser.expireTime(command, args) != null) {
            RedisExpireRouter.route(rule, parser.expireTime(command, args), command, args);
        }
        for (int i = 0; i < args.length; i++) {
            // Byte keys are turned back into strings, so both argument types compare the same.
            args[i] = CommandEncoder.toString(args[i]);
        }
        return args;
    }

    @Test
    void keysGetThePrefixOnceExceptExcludedOnes() {
        // a gets the prefix, config is excluded, and pt_b already has it and is not prefixed
        // twice; values at odd positions are untouched.
        assertArrayEquals(new Object[] {"pt_a", "1", "config", "2", "pt_b", "3"},
            route("MSET", "a", "1", "config", "2", "pt_b", "3"));
        // A byte[] key is prefixed like a String key.
        assertArrayEquals(new Object[] {"pt_k"}, route("GET", CommandEncoder.stringToBytes("k")));
        // removeBytesShadowKey strips the prefix back off a byte key: pt_k gives k.
        assertArrayEquals(new byte[] {'k'}, RedisKeyRouter.removeBytesShadowKey(rule, CommandEncoder.stringToBytes("pt_k")));
        RedisKeyRouteRule all = new RedisKeyRouteRule();
        all.setKeyPrefix("pt_");
        // A "*" exclusion matches every key, so nothing changes and route returns false.
        all.setExcludeKeys(Collections.singleton("*"));
        assertFalse(RedisKeyRouter.route(all, Collections.singletonList(0), "GET", new Object[] {"k"}));
    }

    @Test
    void expireIsCappedAtTheRuleTime() {
        // EX 3600 is cut to the 60-second cap; EX 10 lies below it and is kept.
        assertEquals("60", route("SET", "k", "v", "EX", "3600")[3]);
        assertEquals("10", route("SET", "k", "v", "EX", "10")[3]);
        // PSETEX counts milliseconds, so the cap becomes 60000.
        assertEquals("60000", route("PSETEX", "k", "3600000", "v")[1]);
        // EXPIREAT takes an absolute time in seconds, so the expected cap is now plus 60.
        long cap = System.currentTimeMillis() / 1000 + 60;
        long at = Long.parseLong((String) route("EXPIREAT", "k", String.valueOf(cap + 3600))[1]);
        // The router reads the clock slightly after this test does, so up to two seconds of slack
        // is allowed.
        assertTrue(at >= cap && at <= cap + 2, String.valueOf(at));
    }

    @Test
    void keyNumbersMustBeTestDataExactlyWhenTheTrafficIs() {
        List<BaseDataCheckRule> rules = RouteConfigManager.getRedisConfigHolder().getCheckRules(URI);
        // user:5 gives 5, below the offset, so normal traffic passes, while user:1000 is blocked.
        assertDoesNotThrow(() -> RedisSecurityChecker.check(rules, "GET", "user:5"));
        assertThrows(PtsBlockException.class, () -> RedisSecurityChecker.check(rules, "GET", "user:1000"));
        TracerFactory.getServerTracer().serverReceived(TracerFactory.getServerTracer().extractFromHeaders(
            Collections.singletonMap("X-PTS-Test", TestBagEnum.REDIRECT.getValue())), EmptyTracingHandler.getInstance());
        try {
            assertDoesNotThrow(() -> RedisSecurityChecker.check(rules, "GET", "user:1000"));
            // Under load test the check flips: 5 is production data and is blocked.
            assertThrows(PtsBlockException.class, () -> RedisSecurityChecker.check(rules, "GET", "user:5"));
        } finally {
            SofaTraceContextHolder.getSofaTraceContext().clear();
        }
    }
}
