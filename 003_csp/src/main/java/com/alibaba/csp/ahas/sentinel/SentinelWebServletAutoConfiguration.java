/*
 * For servlet web applications where AgentNotExistCondition matches and
 * spring.cloud.ahas.sentinel.web.enabled is not false, adds a Sentinel interceptor to Spring MVC's
 * interceptor chain through the WebMvcConfigurerAdapter callback.
 */
package com.alibaba.csp.ahas.sentinel;

import com.alibaba.csp.ahas.sentinel.condition.AgentNotExistCondition;
import com.alibaba.csp.ahas.sentinel.web.SentinelWebInterceptor;
import com.alibaba.csp.ahas.sentinel.web.SentinelWebMvcConfig;
import com.alibaba.csp.sentinel.log.RecordLog;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;

/**
 * Sentinel SpringMvc (annotation) Adapter AutoConfiguration.
 *
 */

@Configuration
@Conditional(AgentNotExistCondition.class)
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
@ConditionalOnProperty(value = "spring.cloud.ahas.sentinel.web.enabled", matchIfMissing = true)
public class SentinelWebServletAutoConfiguration extends WebMvcConfigurerAdapter {
    /**
     * Defaults to false when the property is absent; the value is copied into the interceptor
     * config through setHttpMethodSpecify.
     */
    @Value("${spring.cloud.ahas.sentinel.web.http-method-prefix:false}")
    private boolean withHttpMethodPrefix;

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // A new config and interceptor are created each time Spring invokes this callback, and the
        // interceptor is added to the registry directly rather than declared as a context bean.
        registry.addInterceptor(new SentinelWebInterceptor(new SentinelWebMvcConfig().setHttpMethodSpecify(withHttpMethodPrefix)));
        RecordLog.info("Registering SentinelWebInterceptor as Spring bean");
    }
}
