/*
 * Registers a request origin parser that Sentinel's servlet adapter can use to tag each request
 * with its caller. It applies only when Sentinel is enabled and both the Sentinel callback type
 * and the servlet API are on the classpath. It runs before SentinelAutoConfiguration, and an
 * application bean named myRequestOriginParser replaces it.
 */
package com.alibaba.csp.sentinel.auto;

import com.alibaba.cloud.sentinel.custom.SentinelAutoConfiguration;
import com.alibaba.csp.sentinel.adapter.servlet.callback.RequestOriginParser;
import com.garneno.jk.center.common.sentinel.ext.MyRequestOriginParser;

import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnProperty(name = "spring.cloud.sentinel.enabled", matchIfMissing = true)
@AutoConfigureBefore(SentinelAutoConfiguration.class)
@ConditionalOnClass(value = RequestOriginParser.class, name = "javax.servlet.http.HttpServletRequest")
public class SentinelCustomConfigurationExt {
    @ConditionalOnMissingBean(name = "myRequestOriginParser")
    @Bean(name = "myRequestOriginParser")
    public MyRequestOriginParser myRequestOriginParser() {
        System.out.println("===========myRequestOriginParser==================");
        return new MyRequestOriginParser();
    }
}
