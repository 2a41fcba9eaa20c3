package com.alibaba.csp.ahas.sentinel.gateway.zuul;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Settings of the Sentinel Zuul starter, under "spring.cloud.ahas.sentinel.zuul"; none is read yet.
 */
@ConfigurationProperties(prefix = "spring.cloud.ahas.sentinel.zuul")
public class SentinelZuulGatewayProperties {
}
