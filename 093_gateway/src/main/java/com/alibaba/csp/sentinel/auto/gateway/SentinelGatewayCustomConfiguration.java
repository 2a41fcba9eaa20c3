/*
 * Wires Sentinel flow control into a Spring Cloud Gateway application when
 * spring.cloud.sentinel.enabled is true or unset, and registers ahead of
 * SentinelCustomConfiguration and the Sentinel SCG auto-configuration so its beans are defined
 * first. After injection, init marks the JVM as a gateway-type app and loads two named API groups
 * into GatewayApiDefinitionManager. It also supplies a primary data-source handler built from the
 * gateway Nacos properties. The Sentinel gateway filter and block-exception handler come at
 * highest precedence, and the handler reuses the resolvers and codec configurer captured by the
 * constructor.
 */
package com.alibaba.csp.sentinel.auto.gateway;

import com.alibaba.cloud.sentinel.SentinelProperties;
import com.alibaba.cloud.sentinel.custom.SentinelDataSourceHandler;
import com.alibaba.csp.sentinel.adapter.gateway.common.api.ApiDefinition;
import com.alibaba.csp.sentinel.adapter.gateway.common.api.ApiPathPredicateItem;
import com.alibaba.csp.sentinel.adapter.gateway.common.api.ApiPredicateItem;
import com.alibaba.csp.sentinel.adapter.gateway.common.api.GatewayApiDefinitionManager;
import com.alibaba.csp.sentinel.adapter.gateway.sc.SentinelGatewayFilter;
import com.alibaba.csp.sentinel.adapter.gateway.sc.exception.SentinelGatewayBlockExceptionHandler;
import com.alibaba.csp.sentinel.auto.SentinelCustomConfiguration;
import com.alibaba.csp.sentinel.auto.gateway.nacos.SentinelNacosExtDataSourceGwProperties;
import com.garneno.jk.center.common.sentinel.nacos.SentinelDataSourceHandlerCustom;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.core.env.Environment;
import org.springframework.http.codec.ServerCodecConfigurer;
import org.springframework.web.reactive.result.view.ViewResolver;

import static com.alibaba.csp.sentinel.adapter.gateway.common.SentinelGatewayConstants.URL_MATCH_STRATEGY_PREFIX;

/**
 * The configuration for Sentinel Spring Cloud Gateway adapter.
 */
@Configuration
@ConditionalOnProperty(value = "spring.cloud.sentinel.enabled", matchIfMissing = true)
@ComponentScan(basePackageClasses = {SentinelNacosExtDataSourceGwProperties.class})
@AutoConfigureBefore(value = SentinelCustomConfiguration.class, name = "com.alibaba.cloud.sentinel.gateway.scg.SentinelSCGAutoConfiguration")
public class SentinelGatewayCustomConfiguration {

    // Filled by the constructor with an empty list when no resolvers are available, so the block
    // handler never receives null.
    private final List<ViewResolver> viewResolvers;
    private final ServerCodecConfigurer serverCodecConfigurer;
    @Autowired
    private SentinelProperties properties;
    @Autowired
    private ConfigurableApplicationContext applicationContext;

    // Runs once, after the constructor and all field injection have finished.
    @PostConstruct
    private void init() {

        // 标记为网关类型应用
        System.setProperty("csp.sentinel.app.type", String.valueOf(1));

        initCustomizedApisDemo();
    }

    // Primary so this handler wins whenever more than one SentinelDataSourceHandler bean is
    // present. Only the datasource map from the gateway Nacos properties is passed on.
    @Primary
    @Bean
    public SentinelDataSourceHandler sentinelDataSourceHandler(DefaultListableBeanFactory beanFactory, SentinelProperties sentinelProperties
            , SentinelNacosExtDataSourceGwProperties sentinelNacosExtDataSourceGwProperties, Environment env) {
        System.out.println("===========sentinelDataSourceHandler==================");
        return new SentinelDataSourceHandlerCustom(beanFactory, sentinelProperties, sentinelNacosExtDataSourceGwProperties.getDatasource(), env, applicationContext);
    }


    /**
     * 用户可以通过 {@link GatewayApiDefinitionManager} 自定义限流的 API 维度分组，批量对一类 API 的请求进行限流。网关 API 是网关中具备业务含义的一组 API。
     * ApiDefinition 提供了基于路由断言的 URL 匹配策略，在请求的属性不能满足需求时可以用于自定义 API 的筛选：
     */
    private void initCustomizedApisDemo() {

        System.out.println("===========initCustomizedApisDemo==================");
        // Both groups are collected into one set so they reach the manager in a single load call.
        Set<ApiDefinition> definitions = new HashSet<>();
        // A request to /demo/goods/get matches exactly, while a path such as /demo/product/42
        // joins this group through the prefix pattern.
        ApiDefinition api1 = new ApiDefinition("demo_some_customized_api")
                .setPredicateItems(new HashSet<ApiPredicateItem>() {{
                    // 完全匹配
                    add(new ApiPathPredicateItem().setPattern("/demo/goods/get"));
                    // 前缀匹配
                    add(new ApiPathPredicateItem().setPattern("/demo/product/**")
                            .setMatchStrategy(URL_MATCH_STRATEGY_PREFIX));
                }});
        // No match strategy is set, so this item keeps ApiPathPredicateItem's default exact
        // matching.
        ApiDefinition api2 = new ApiDefinition("demo_another_customized_api")
                .setPredicateItems(new HashSet<ApiPredicateItem>() {{
                    add(new ApiPathPredicateItem().setPattern("/demo/test"));
                }});
        definitions.add(api1);
        definitions.add(api2);
        // The group names become the resources that gateway flow rules can target when a rule
        // applies to an API group.
        GatewayApiDefinitionManager.loadApiDefinitions(definitions);
    }

    // getIfAvailable returns the fallback empty list when no List of ViewResolver can be provided.
    public SentinelGatewayCustomConfiguration(ObjectProvider<List<ViewResolver>> viewResolversProvider, ServerCodecConfigurer serverCodecConfigurer) {
        this.viewResolvers = viewResolversProvider.getIfAvailable(Collections::emptyList);
        this.serverCodecConfigurer = serverCodecConfigurer;
    }


    // Highest precedence puts this handler ahead of Spring's default web exception handlers, so
    // Sentinel block exceptions are turned into responses here first.
    @Bean
    @Order(Ordered.HIGHEST_PRECEDENCE)
    public SentinelGatewayBlockExceptionHandler sentinelGatewayBlockExceptionHandler() {
        // SentinelGatewayBlockExceptionHandler is a singleton.
        return new SentinelGatewayBlockExceptionHandler(viewResolvers, serverCodecConfigurer);
    }

    // Highest precedence runs the Sentinel check before the other global filters, so blocked
    // requests stop before routing.
    @Bean
    @Order(Ordered.HIGHEST_PRECEDENCE)
    public SentinelGatewayFilter sentinelGatewayFilter() {
        return new SentinelGatewayFilter();
    }
}
