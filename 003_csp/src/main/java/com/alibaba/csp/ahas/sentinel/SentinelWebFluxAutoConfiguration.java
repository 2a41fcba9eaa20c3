/*
 * Registers Sentinel's WebFlux filter and block-exception handler for reactive web applications
 * that have DispatcherHandler on the classpath, lack the Spring Cloud Gateway auto-configuration
 * class and do not set spring.cloud.ahas.sentinel.web.enabled to false. The constructor captures
 * the view resolvers and codec configurer, which only the exception handler uses; the filter needs
 * neither.
 */
package com.alibaba.csp.ahas.sentinel;

import com.alibaba.csp.sentinel.adapter.spring.webflux.SentinelWebFluxFilter;
import com.alibaba.csp.sentinel.adapter.spring.webflux.exception.SentinelBlockExceptionHandler;
import com.alibaba.csp.sentinel.log.RecordLog;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.codec.ServerCodecConfigurer;
import org.springframework.web.reactive.DispatcherHandler;
import org.springframework.web.reactive.result.view.ViewResolver;

/**
 * Sentinel WebFlux Adapter AutoConfiguration
 */
@Configuration
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.REACTIVE)
@ConditionalOnClass(DispatcherHandler.class)
@ConditionalOnMissingClass({"org.springframework.cloud.gateway.config.GatewayAutoConfiguration"})
@ConditionalOnProperty(value = "spring.cloud.ahas.sentinel.web.enabled", matchIfMissing = true)
public class SentinelWebFluxAutoConfiguration {

    private final List<ViewResolver> viewResolvers;
    private final ServerCodecConfigurer serverCodecConfigurer;

    // ObjectProvider lets startup go ahead when no List of ViewResolver is available;
    // getIfAvailable then returns null and an empty list is stored so the handler never receives
    // null.
    public SentinelWebFluxAutoConfiguration(ObjectProvider<List<ViewResolver>> viewResolversProvider,
                                            ServerCodecConfigurer serverCodecConfigurer) {
        List<ViewResolver> viewResolvers = viewResolversProvider.getIfAvailable();
        if (viewResolvers == null) {
            viewResolvers = Collections.emptyList();
        }
        this.viewResolvers = viewResolvers;
        this.serverCodecConfigurer = serverCodecConfigurer;
    }

    // Ordered.HIGHEST_PRECEDENCE equals Integer.MIN_VALUE, so this handler and the filter below
    // carry the same order value; each bean is skipped when one of its type already exists.
    @Bean
    @Order(Ordered.HIGHEST_PRECEDENCE)
    @ConditionalOnMissingBean
    public SentinelBlockExceptionHandler sentinelBlockExceptionHandler() {
        // Register the block exception handler for Spring WebFlux.
        return new SentinelBlockExceptionHandler(viewResolvers, serverCodecConfigurer);
    }

    @Bean
    @Order(Integer.MIN_VALUE)
    @ConditionalOnMissingBean
    public SentinelWebFluxFilter sentinelWebFluxFilter() {
        // Register the Sentinel WebFlux filter.
        RecordLog.info("Registering SentinelWebFluxFilter as Spring bean");
        // Built with no arguments, independent of the view resolvers and codec configurer held by
        // this class.
        return new SentinelWebFluxFilter();
    }
}
