/*
 * Reloads the AHAS settings from the Spring Environment each time a Spring Cloud RefreshEvent is
 * published, handing the work to ConfigRefreshUtils. The listener holds only the environment it
 * was constructed with.
 */
package com.alibaba.csp.ahas.sentinel.listener;

import com.alibaba.csp.ahas.sentinel.config.ConfigRefreshUtils;
import com.alibaba.csp.sentinel.adapter.agent.AgentCompatibilityUtils;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.cloud.endpoint.event.RefreshEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.core.env.Environment;

// Registered through the starter's spring.factories; stands aside where Spring Cloud is absent.
@ConditionalOnClass(RefreshEvent.class)
public class ConfigRefreshEventListener implements ApplicationListener<RefreshEvent> {

    private final Environment environment;

    public ConfigRefreshEventListener(Environment environment) {
        this.environment = environment;
    }

    @Override
    public void onApplicationEvent(RefreshEvent event) {
        // A missing environment leaves nothing to read, and with an agent present the refresh is
        // not done here, so both cases return without touching the configuration.
        if (null == environment || AgentCompatibilityUtils.isAgentPresent()) {
            return;
        }
        // The false flag is passed on a refresh triggered by this event.
        ConfigRefreshUtils.refreshAhasConfig(environment, false);
    }
}
