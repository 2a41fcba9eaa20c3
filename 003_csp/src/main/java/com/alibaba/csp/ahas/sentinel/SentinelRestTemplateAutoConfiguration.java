/*
 * Registers Sentinel's RestTemplate bean post-processor only when AgentNotExistCondition matches,
 * RestTemplate is on the classpath and spring.cloud.ahas.sentinel.rest-template.enabled is
 * explicitly true; an absent property leaves it off.
 */
package com.alibaba.csp.ahas.sentinel;

import com.alibaba.csp.ahas.sentinel.condition.AgentNotExistCondition;
import com.alibaba.csp.sentinel.adapter.spring.resttemplate.SentinelRestTemplateBeanPostProcessor;
import com.alibaba.csp.sentinel.log.RecordLog;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

/**
     *  rest template starter 支持开/关，默认关
 */
@Configuration
@Conditional(AgentNotExistCondition.class)
@ConditionalOnClass(RestTemplate.class)
@ConditionalOnProperty(name = "spring.cloud.ahas.sentinel.rest-template.enabled", matchIfMissing = false)
public class SentinelRestTemplateAutoConfiguration {

    /**
     * An existing bean of this type suppresses this one; the ApplicationContext parameter is
     * injected by Spring and passed straight to the post-processor's constructor.
     */
    @Bean
    @ConditionalOnMissingBean
    public SentinelRestTemplateBeanPostProcessor sentinelRestTemplateBeanPostProcessor(ApplicationContext applicationContext) {
        RecordLog.info("Registering SentinelRestTemplateBeanPostProcessor in starter");
        return new SentinelRestTemplateBeanPostProcessor(applicationContext);
    }
}
