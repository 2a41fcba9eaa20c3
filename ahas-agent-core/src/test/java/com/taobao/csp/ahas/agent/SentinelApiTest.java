/*
 * Loads three flow rules with a count of 1, then drives the facade's SphU, SphO and ContextUtil
 * against them in this JVM. A second entry is blocked, and a rule limited to one origin blocks
 * only that origin.
 */
package com.taobao.csp.ahas.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.csp.sentinel.slots.block.flow.FlowException;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRule;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRuleManager;
import com.taobao.csp.ahas.sentinel.api.BlockException;
import com.taobao.csp.ahas.sentinel.api.Context;
import com.taobao.csp.ahas.sentinel.api.ContextUtil;
import com.taobao.csp.ahas.sentinel.api.Entry;
import com.taobao.csp.ahas.sentinel.api.SentinelBlockException;
import com.taobao.csp.ahas.sentinel.api.SphO;
import com.taobao.csp.ahas.sentinel.api.SphU;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The Sentinel API that an application writes against (108's facade), served by the agent's
 * ahas-sentinel-bridge jar: QPS-1 rules pass one call, then block.
 */
class SentinelApiTest {

    @Test
    void facadeEntersSentinelResources() throws Exception {
        // A limitApp of "default" applies to every caller; "app-a" applies only to calls whose
        // origin is app-a.
        FlowRuleManager.loadRules(Arrays.asList(rule("api-u", "default"), rule("api-o", "default"),
            rule("api-origin", "app-a")));

        SphU.entry("api-u").exit();
        // The second entry right after the first exceeds the count of 1. The facade throws its own
        // BlockException, with Sentinel's FlowException as the cause.
        BlockException blocked = assertThrows(BlockException.class, () -> SphU.entry("api-u"));
        assertInstanceOf(SentinelBlockException.class, blocked);
        assertInstanceOf(FlowException.class, blocked.getCause());

        // SphO answers with a boolean instead of throwing, and its exit closes the entry just
        // made.
        assertTrue(SphO.entry("api-o"));
        SphO.exit();
        assertFalse(SphO.entry("api-o"));

        // the rule limits the origin that ContextUtil.enter sets: app-a passes once, app-b always
        List<String> blockedOrigins = new ArrayList<>();
        // app-a passes once and is blocked the second time, while app-b is never limited, so
        // exactly one "app-a" is collected.
        for (String origin : new String[] {"app-a", "app-a", "app-b"}) {
            Context context = ContextUtil.enter("api-context", origin);
            try {
                Entry entry = SphU.entry("api-origin");
                assertNotNull(context.getCurEntry());
                entry.exit();
            } catch (BlockException e) {
                blockedOrigins.add(((FlowException) e.getCause()).getRuleLimitApp());
            } finally {
                // Exiting the context after each round lets the next enter set a new origin
                // instead of reusing the current context.
                ContextUtil.exit();
            }
        }
        assertEquals(Arrays.asList("app-a"), blockedOrigins);
    }

    private static FlowRule rule(String resource, String limitApp) {
        FlowRule rule = new FlowRule(resource).setCount(1);
        rule.setLimitApp(limitApp);
        return rule;
    }
}
