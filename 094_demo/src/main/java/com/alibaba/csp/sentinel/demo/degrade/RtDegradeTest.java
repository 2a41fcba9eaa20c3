/*
 * Loads a circuit-breaking rule for resource A and then drives it with 10 ms and 500 ms calls,
 * printing Passed for each admitted call and a stack trace for each blocked one. The rule must be
 * loaded first, because the calls are checked against it from the start.
 */
package com.alibaba.csp.sentinel.demo.degrade;

import com.alibaba.csp.sentinel.Entry;
import com.alibaba.csp.sentinel.SphU;
import com.alibaba.csp.sentinel.slots.block.BlockException;
import com.alibaba.csp.sentinel.slots.block.RuleConstant;
import com.alibaba.csp.sentinel.slots.block.degrade.DegradeRule;
import com.alibaba.csp.sentinel.slots.block.degrade.DegradeRuleManager;

import java.util.Collections;

/**
 * @see DegradeRule
 * @see com.alibaba.csp.sentinel.slots.block.degrade.circuitbreaker.CircuitBreaker
 */
public class RtDegradeTest {

    public static void main(String[] args) {
        initDegradeRules();

        // These warm-up calls are all fast, so the slow calls that follow begin as a small share
        // of the statistics.
        for (int i = 0; i < 100; i++) {
            fastInvoke();
        }

        fastInvoke();
        fastInvoke();
        fastInvoke();
        fastInvoke();
        fastInvoke();
        fastInvoke();
        fastInvoke();
        fastInvoke();
        fastInvoke();
        fastInvoke();
        fastInvoke();
        fastInvoke();
        fastInvoke();
        fastInvoke();
        fastInvoke();
        slowInvoke();
        fastInvoke();
        fastInvoke();
        fastInvoke();
        slowInvoke();
        fastInvoke();
        slowInvoke();
        fastInvoke();
        fastInvoke();
        fastInvoke();
        fastInvoke();
        fastInvoke();
        // Two slow calls in a row take about a second. That pushes the slow share of the window
        // upward, and a call blocked by an open breaker prints a BlockException.
        slowInvoke();
        slowInvoke();
    }

    public static void fastInvoke() {
        Entry entry = null;
        try {
            entry = SphU.entry("A");
            // Ten milliseconds is far below the 200 ms threshold, so this call never counts as
            // slow.
            Thread.sleep(10);
            // The normal invocation.
            System.out.println("Passed");
        } catch (BlockException ex) {
            ex.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            if (entry != null) {
                // Exit records the call's response time. It is skipped when the entry was blocked
                // and is still null.
                entry.exit();
            }
        }
    }

    public static void slowInvoke() {
        Entry entry = null;
        try {
            entry = SphU.entry("A");
            // Five hundred milliseconds exceeds the 200 ms threshold, so each admitted call here
            // is recorded as slow.
            Thread.sleep(500);
            // The normal invocation.
            System.out.println("Passed");
        } catch (BlockException ex) {
            ex.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            if (entry != null) {
                entry.exit();
            }
        }
    }

    private static void initDegradeRules() {
        DegradeRule rule = new DegradeRule();
        rule.setLimitApp("default");
        rule.setResource("A");
        // In RT grade, count is the slow-call threshold in milliseconds, so any call taking longer
        // than 200 ms counts as slow.
        rule.setCount(200);
        rule.setGrade(RuleConstant.DEGRADE_GRADE_RT);
        // Breaks for 10 s once, within a 1 s statistic window of at least 2 calls, more than a fifth
        // of the calls are slow.
        rule.setTimeWindow(10);
        rule.setSlowRatioThreshold(0.2);
        rule.setMinRequestAmount(2);
        DegradeRuleManager.loadRules(Collections.singletonList(rule));
    }
}
