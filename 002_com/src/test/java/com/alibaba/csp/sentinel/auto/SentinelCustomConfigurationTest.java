/*
 * Checks the custom Sentinel auto-configuration with ApplicationContextRunner: ext data sources
 * load flow rules, a blocked SentinelResourceExt method answers with the global block body while
 * the Prometheus collectors count, and the origin parser falls back to default. Each test builds a
 * fresh context from the shared runner, which adds AOP, the custom and stock Sentinel
 * configurations, a CollectorRegistry and the Hello bean.
 */
package com.alibaba.csp.sentinel.auto;

import com.alibaba.cloud.sentinel.custom.SentinelAutoConfiguration;
import com.alibaba.csp.sentinel.adapter.servlet.callback.RequestOriginParser;
import com.alibaba.csp.sentinel.slots.block.RuleConstant;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRule;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRuleManager;
import com.garneno.jk.center.common.sentinel.annotation.SentinelResourceExt;

import io.prometheus.client.CollectorRegistry;

import java.lang.reflect.Proxy;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.aop.AopAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SentinelCustomConfigurationTest {

    /**
     * The application name demo becomes the application label value that the Prometheus assertions
     * read.
     */
    private final ApplicationContextRunner runner = new ApplicationContextRunner()
        .withConfiguration(AutoConfigurations.of(AopAutoConfiguration.class, SentinelCustomConfiguration.class,
            SentinelAutoConfiguration.class))
        .withUserConfiguration(Beans.class)
        .withPropertyValues("spring.application.name=demo");

    @Test
    void dataSourceReadsRulesFromExtendedProperties() {
        // ds1 reads flow rules from a classpath JSON file, and the test passes once any loaded
        // rule names ext-ds-resource.
        runner.withPropertyValues("spring.cloud.sentinel.ext.datasource.ds1.file.file=classpath:ext-flow-rules.json",
            "spring.cloud.sentinel.ext.datasource.ds1.file.rule-type=flow")
            .run(context -> assertTrue(FlowRuleManager.getRules().stream()
                .anyMatch(rule -> "ext-ds-resource".equals(rule.getResource()))));
    }

    @Test
    void blockedExtResourceAnswersGlobalBodyAndPrometheusCounts() {
        runner.withPropertyValues("spring.cloud.sentinel.ext.global.block-body=busy")
            .run(context -> {
                // A QPS limit of 1 on ext-res: the first call within the second passes, the second
                // is blocked.
                FlowRule rule = new FlowRule("ext-res").setGrade(RuleConstant.FLOW_GRADE_QPS).setCount(1);
                FlowRuleManager.loadRules(Collections.singletonList(rule));
                Hello hello = context.getBean(Hello.class);
                assertEquals("hello", hello.hello());
                // Blocked, and the annotation sets no handler, so the aspect returns the global
                // block body busy, since hello returns String.
                assertEquals("busy", hello.hello());

                CollectorRegistry registry = context.getBean(CollectorRegistry.class);
                String[] names = {"application", "resource"};
                // One pass, one block of type FlowException with limit app default and empty
                // origin, and one success: the blocked call is not counted as a success.
                assertEquals(1.0, registry.getSampleValue("sentinel_pass_requests_total", names, new String[] {"demo", "ext-res"}));
                assertEquals(1.0, registry.getSampleValue("sentinel_block_requests_total",
                    new String[] {"application", "resource", "type", "limit_app", "origin"},
                    new String[] {"demo", "ext-res", "FlowException", "default", ""}));
                assertEquals(1.0, registry.getSampleValue("sentinel_success_requests_total", names, new String[] {"demo", "ext-res"}));
            });
    }

    @Test
    void originParserTakesRemoteHostElseDefault() {
        // Loads only the ext configuration, which provides the parser bean named
        // myRequestOriginParser.
        new ApplicationContextRunner().withConfiguration(AutoConfigurations.of(SentinelCustomConfigurationExt.class))
            .run(context -> {
                RequestOriginParser parser = context.getBean("myRequestOriginParser", RequestOriginParser.class);
                assertEquals("client-host", parser.parseOrigin(request("client-host")));
                assertEquals("default", parser.parseOrigin(request("")));
            });
    }

    private static HttpServletRequest request(String remoteHost) {
        // Every method of the proxy returns remoteHost, so the parser sees it as the remote host;
        // an empty value exercises the default fallback.
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
            new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> remoteHost);
    }

    @Configuration
    static class Beans {
        @Bean
        CollectorRegistry collectorRegistry() {
            return new CollectorRegistry();
        }

        @Bean
        Hello hello() {
            return new Hello();
        }
    }

    /**
     * Made a bean in Beans so AOP can wrap it; the annotation names the resource ext-res that the
     * flow rule limits.
     */
    static class Hello {
        @SentinelResourceExt("ext-res")
        public String hello() {
            return "hello";
        }
    }
}
