/*
 * Spring configuration that tunes Sentinel ahead of SentinelAutoConfiguration. At startup it
 * forces eager mode, runs Sentinel's init executor and switches on the Feign and RestTemplate
 * Sentinel settings. It declares Prometheus metric beans, both resource aspects, a data source
 * handler that also takes the Nacos extension settings and, where Feign is present, a Sentinel
 * Feign builder. The whole class is skipped when spring.cloud.sentinel.enabled is false.
 */
package com.alibaba.csp.sentinel.auto;

import com.alibaba.cloud.sentinel.SentinelProperties;
import com.alibaba.cloud.sentinel.custom.SentinelAutoConfiguration;
import com.alibaba.cloud.sentinel.custom.SentinelDataSourceHandler;
import com.alibaba.cloud.sentinel.feign.SentinelFeign;
import com.alibaba.csp.sentinel.SphU;
import com.alibaba.csp.sentinel.annotation.aspectj.SentinelResourceAspect;
import com.alibaba.csp.sentinel.annotation.aspectj.SentinelResourceAspectCustom;
import com.alibaba.csp.sentinel.init.InitExecutor;
import com.garneno.jk.center.common.sentinel.nacos.SentinelDataSourceHandlerCustom;
import com.garneno.jk.center.common.sentinel.nacos.SentinelNacosExtDataSourceProperties;
import com.garneno.jk.center.common.sentinel.prometheus.PrometheusExtension;
import com.garneno.jk.center.common.sentinel.prometheus.PrometheusSentinelRegistry;

import feign.Feign;

import io.prometheus.client.CollectorRegistry;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.env.OriginTrackedMapPropertySource;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Scope;
import org.springframework.core.env.Environment;
import org.springframework.core.env.MutablePropertySources;

@Configuration
@ConditionalOnProperty(name = "spring.cloud.sentinel.enabled", matchIfMissing = true)
@ComponentScan(basePackageClasses = {SentinelNacosExtDataSourceProperties.class})
@EnableConfigurationProperties(SentinelProperties.class)
@AutoConfigureBefore(SentinelAutoConfiguration.class)
public class SentinelCustomConfiguration {
    // Empty when spring.application.name is unset; handed to the Prometheus registry bean.
    @Value("${spring.application.name:}")
    private String application;

    @Autowired
    private SentinelProperties properties;

    @Autowired
    private ConfigurableApplicationContext applicationContext;

    @PostConstruct
    private void init() {
        System.out.println("===========SentinelCustomConfiguration.init()==================");
        // Marks the shared SentinelProperties bean as eager; doInit below then runs Sentinel's
        // init functions during startup instead of later.
        properties.setEager(true);
        System.out.println("===========InitExecutor.doInit()==================");
        InitExecutor.doInit();
        MutablePropertySources propertySources = applicationContext.getEnvironment().getPropertySources();
        Map<String, Object> map = new HashMap<>();
        OriginTrackedMapPropertySource propertySource = new OriginTrackedMapPropertySource("sentinelCustomConfigurationProperty", map);
        // These keys switch on the Sentinel integration for Feign clients and RestTemplate, so
        // each application need not set them.
        map.put("feign.sentinel.enabled", true);
        map.put("resttemplate.sentinel.enabled", true);
        // addLast gives these defaults the lowest precedence, so a value of false set in
        // application properties or any other source still wins.
        propertySources.addLast(propertySource);
    }

    @Bean
    public PrometheusSentinelRegistry prometheusSenRegistry(CollectorRegistry registry) {
        System.out.println("===========prometheusSenRegistry==================");
        return new PrometheusSentinelRegistry(registry, application);
    }

    @Bean
    public PrometheusExtension prometheusExtension() {
        System.out.println("===========PrometheusExtension==================");
        return new PrometheusExtension();
    }

    @Bean
    public SentinelResourceAspect sentinelResourceAspect() {
        return new SentinelResourceAspect();
    }


    @Bean
    public SentinelResourceAspectCustom sentinelResourceAspectCustom() {
        System.out.println("===========sentinelResourceAspectCustom==================");
        return new SentinelResourceAspectCustom();
    }

    // @ConditionalOnMissingBean lets an application's own SentinelDataSourceHandler replace this
    // one; the returned handler also gets the Nacos extension's data source settings and the
    // application context.
    @Bean
    @ConditionalOnMissingBean
    public SentinelDataSourceHandler sentinelDataSourceHandler(DefaultListableBeanFactory beanFactory,
                                                               SentinelProperties sentinelProperties,
                                                               SentinelNacosExtDataSourceProperties sentinelNacosExtDataSourceProperties, Environment env) {
        System.out.println("===========sentinelDataSourceHandler==================");
        return new SentinelDataSourceHandlerCustom(beanFactory, sentinelProperties, sentinelNacosExtDataSourceProperties.getDatasource(), env, applicationContext);
    }


    // A nested class, so that this class still loads where Feign is absent.
    @Configuration
    @ConditionalOnClass({SphU.class, Feign.class})
    static class SentinelFeignConfiguration {
        // Prototype scope gives each injection point a fresh builder, and @Primary makes this
        // builder win when other Feign.Builder beans exist.
        @Bean
        @Scope("prototype")
        @Primary
        @ConditionalOnProperty(name = {"feign.sentinel.enabled"},matchIfMissing = true)
        public Feign.Builder feignSentinelBuilder() {
            return SentinelFeign.builder();
        }
    }

}
