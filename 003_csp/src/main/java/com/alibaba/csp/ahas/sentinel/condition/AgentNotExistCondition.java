/*
 * Matches only when AgentCompatibilityUtils reports no agent, so any configuration guarded by this
 * condition is skipped whenever an agent is present.
 */
package com.alibaba.csp.ahas.sentinel.condition;

import com.alibaba.csp.sentinel.adapter.agent.AgentCompatibilityUtils;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * AGENT存在时不启用
 */
public class AgentNotExistCondition implements Condition {
    @Override
    public boolean matches(ConditionContext conditionContext, AnnotatedTypeMetadata annotatedTypeMetadata) {
        return !AgentCompatibilityUtils.isAgentPresent();
    }
}
