/*
 * When Feign is on the classpath and feign.sentinel.enabled is set to true, registers Sentinel's
 * Feign builder as the Feign.Builder bean; an absent property leaves it off.
 */
package com.alibaba.csp.ahas.sentinel;

import com.alibaba.cloud.sentinel.feign.SentinelFeign;
import com.alibaba.csp.sentinel.log.RecordLog;

import feign.Feign;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

/**
 * Auto configuration for Sentinel when using OpenFeign.
 *
 * @see Feign
 */
@Configuration
@ConditionalOnClass(Feign.class)
@ConditionalOnProperty(name = "feign.sentinel.enabled", matchIfMissing = false)
public class SentinelFeignAutoConfiguration {

    /**
     * Prototype scope gives each injection point its own builder instance, and
     * ConditionalOnMissingBean lets an application-defined Feign.Builder replace this one
     * entirely.
     */
    @Bean
    @Scope("prototype")
    @ConditionalOnMissingBean
    public Feign.Builder feignSentinelBuilder() {
        RecordLog.info("Registering SentinelFeign.Builder as Spring bean");
        return SentinelFeign.builder();
    }

}
