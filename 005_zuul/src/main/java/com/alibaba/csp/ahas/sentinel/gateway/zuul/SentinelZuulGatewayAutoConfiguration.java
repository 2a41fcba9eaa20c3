/*
 * Spring auto-configuration that registers Sentinel's pre, post and error Zuul filters as beans,
 * active when the Zuul filter class is on the classpath and the enabled property allows it.
 * Building the configuration object also writes the Sentinel app type as a system property, before
 * any of its filter beans are created.
 */
package com.alibaba.csp.ahas.sentinel.gateway.zuul;

import com.alibaba.csp.sentinel.adapter.gateway.zuul.filters.SentinelZuulErrorFilter;
import com.alibaba.csp.sentinel.adapter.gateway.zuul.filters.SentinelZuulPostFilter;
import com.alibaba.csp.sentinel.adapter.gateway.zuul.filters.SentinelZuulPreFilter;
import com.netflix.zuul.ZuulFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnClass(name = {"com.netflix.zuul.ZuulFilter"})
@ConditionalOnProperty(name = {"spring.cloud.ahas.sentinel.enabled"}, matchIfMissing = true)
@EnableConfigurationProperties(SentinelZuulGatewayProperties.class)
public class SentinelZuulGatewayAutoConfiguration {
    private static final Logger LOGGER = LoggerFactory.getLogger(SentinelZuulGatewayAutoConfiguration.class);

    private final SentinelZuulGatewayProperties gatewayProperties;

    public SentinelZuulGatewayAutoConfiguration(SentinelZuulGatewayProperties gatewayProperties) {
        this.gatewayProperties = gatewayProperties;
        // Runs in the constructor, so the property is set before Spring can call any bean method
        // on this instance.
        doInit();
    }

    @Bean
    public ZuulFilter sentinelZuulPreFilter() {
        // The integer argument is the filter order each Sentinel filter reports to Zuul.
        return new SentinelZuulPreFilter(10000);
    }

    @Bean
    public ZuulFilter sentinelZuulPostFilter() {
        return new SentinelZuulPostFilter(1000);
    }

    @Bean
    public ZuulFilter sentinelZuulErrorFilter() {
        return new SentinelZuulErrorFilter(-1);
    }

    private void doInit() {
        // Sentinel app type for Zuul 1.x gateways
        int appType = 12;
        LOGGER.info("Setting Sentinel AppType to GATEWAY_TYPE_ZUUL1: " + appType);
        // Sets a JVM-wide property, stored as the string "12".
        System.setProperty("csp.sentinel.app.type", String.valueOf(appType));
    }
}
