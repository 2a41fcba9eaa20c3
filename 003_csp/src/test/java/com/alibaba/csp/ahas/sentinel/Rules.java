/*
 * Test helper that installs a one-call-per-second Sentinel flow rule.
 */
package com.alibaba.csp.ahas.sentinel;

import com.alibaba.csp.sentinel.slots.block.RuleConstant;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRule;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRuleManager;

import java.util.Collections;

final class Rules {
    /** Loads one QPS-1 flow rule, replacing the others. */
    static void qps1(String resource) {
        FlowRule rule = new FlowRule(resource);
        rule.setGrade(RuleConstant.FLOW_GRADE_QPS);
        // With QPS grade and count 1, a second call within the same second is blocked.
        rule.setCount(1);
        FlowRuleManager.loadRules(Collections.singletonList(rule));
    }
}
