/*
 * Registers Sentinel MyBatis interceptors as beans when AgentNotExistCondition matches, the
 * MyBatis Interceptor class is on the classpath and spring.cloud.ahas.sentinel.mybatis.enabled is
 * not false. The two beans are switched independently by their own properties, and each is skipped
 * if the context already holds a bean of its type, so any combination of zero, one or both
 * interceptors can result.
 */
package com.alibaba.csp.ahas.sentinel;

import com.alibaba.csp.ahas.sentinel.condition.AgentNotExistCondition;
import com.alibaba.csp.sentinel.adapter.mybatis.SentinelMyBatisMapperInterceptor;
import com.alibaba.csp.sentinel.adapter.mybatis.SentinelMyBatisSqlInterceptor;
import com.alibaba.csp.sentinel.log.RecordLog;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

/**
     *  mybatis starter 支持开/关，默认开
 */
@Configuration
@Conditional(AgentNotExistCondition.class)
@ConditionalOnProperty(name="spring.cloud.ahas.sentinel.mybatis.enabled", matchIfMissing = true)
@ConditionalOnClass(name = "org.apache.ibatis.plugin.Interceptor")
public class SentinelMyBatisAutoConfiguration {

    /**
     * Register SqlInterceptor.
     */
    @Bean
    @ConditionalOnProperty(name="spring.cloud.ahas.sentinel.mybatis.enable-sql-resource", matchIfMissing = false)
    @ConditionalOnMissingBean
    public SentinelMyBatisSqlInterceptor sentinelMyBatisSqlInterceptor() {
        // Reached only when enable-sql-resource is explicitly true, because matchIfMissing is
        // false; with the property absent no SQL interceptor exists.
        RecordLog.info("Registering SentinelMyBatisSqlInterceptor as Spring bean");
        return new SentinelMyBatisSqlInterceptor();
    }

    /**
     * Register MapperInterceptor.
     */
    @Bean
    @ConditionalOnProperty(name="spring.cloud.ahas.sentinel.mybatis.enable-mapper-resource", matchIfMissing = true)
    @ConditionalOnMissingBean
    public SentinelMyBatisMapperInterceptor sentinelMyBatisMapperInterceptor() {
        // Reached unless enable-mapper-resource is set to false, since a missing property counts
        // as a match; this is the interceptor active by default.
        RecordLog.info("Registering SentinelMyBatisMapperInterceptor as Spring bean");
        return new SentinelMyBatisMapperInterceptor();
    }
}
