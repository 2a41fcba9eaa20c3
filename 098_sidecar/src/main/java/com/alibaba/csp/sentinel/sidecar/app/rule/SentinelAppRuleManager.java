/*
 * Loads a fixed set of QPS flow rules into Sentinel.
 */
package com.alibaba.csp.sentinel.sidecar.app.rule;

import com.alibaba.csp.sentinel.slots.block.RuleConstant;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRule;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRuleManager;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class SentinelAppRuleManager {

    public void initFlowRules(){
        List<FlowRule> rules = new ArrayList<>();
        // Produces two rules, for resources "/" and "hello", and each allows 3 requests per
        // second.
        for (String eachPath:new String[]{"/","hello"}) {
            FlowRule rule = new FlowRule();
            rule.setResource(eachPath);
            rule.setGrade(RuleConstant.FLOW_GRADE_QPS);
            // Set limit QPS to 3.
            rule.setCount(3);
            rules.add(rule);
        }

        // loadRules replaces all current flow rules with this list.
        FlowRuleManager.loadRules(rules);
    }
}
