/*
 * Each data-access test starts a Spring context with one of the starter's adapters and makes a
 * first call outside the guarded resource. It then loads a one-per-second rule for exactly one
 * resource and expects the first guarded call to pass and the second to fail with a FlowException
 * in its cause chain. The last test reuses the MyBatis setup to check that the interceptor bean is
 * absent when an agent home property is set.
 */
package com.alibaba.csp.ahas.sentinel;

import com.alibaba.csp.sentinel.adapter.mybatis.SentinelMyBatisMapperInterceptor;
import com.alibaba.csp.sentinel.slots.block.flow.FlowException;

import javax.sql.DataSource;

import org.apache.ibatis.annotations.Select;
import org.junit.jupiter.api.Test;
import org.mybatis.spring.SqlSessionTemplate;
import org.mybatis.spring.boot.autoconfigure.ConfigurationCustomizer;
import org.mybatis.spring.boot.autoconfigure.MybatisAutoConfiguration;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.aop.AopAutoConfiguration;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.core.NestedExceptionUtils;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.data.redis.core.StringRedisTemplate;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** RedisTemplate aspect (Redis on 127.0.0.1:6379) and MyBatis interceptor (MariaDB on 127.0.0.1:3306). */
class SentinelDataAccessStarterTest {

    /**
     * Shared by the two MyBatis tests; the customizer registers PingMapper, so its statement
     * exists without any mapper XML.
     */
    private final ApplicationContextRunner mybatis = new ApplicationContextRunner()
        .withConfiguration(AutoConfigurations.of(DataSourceAutoConfiguration.class, MybatisAutoConfiguration.class,
            SentinelMyBatisAutoConfiguration.class))
        .withPropertyValues("spring.datasource.url=jdbc:mariadb://127.0.0.1:3306/test", "spring.datasource.username=root")
        .withBean(ConfigurationCustomizer.class, () -> c -> c.addMapper(PingMapper.class));

    @Test
    void redisSecondCallBlocked() {
        new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(RedisAutoConfiguration.class, AopAutoConfiguration.class,
                SentinelSpringRedisTemplateAdapterAutoConfiguration.class))
            .withPropertyValues("spring.redis.host=127.0.0.1", "spring.redis.port=6379")
            .run(context -> {
                StringRedisTemplate redis = context.getBean(StringRedisTemplate.class);
                // Keeps connection setup out of the guarded calls, so both hasKey calls are quick
                // enough to fall within one second.
                redis.type("ahas:sentinel:test"); // connects, through another resource
                Rules.qps1("RedisOperations.hasKey(String)");
                redis.hasKey("ahas:sentinel:test");
                // The block reaches the caller wrapped once, so the FlowException is the direct
                // cause.
                DataAccessResourceFailureException e = assertThrows(DataAccessResourceFailureException.class,
                    () -> redis.hasKey("ahas:sentinel:test"));
                assertTrue(e.getCause() instanceof FlowException);
            });
    }

    @Test
    void myBatisSecondCallBlocked() {
        mybatis.run(context -> {
            PingMapper mapper = context.getBean(SqlSessionTemplate.class).getMapper(PingMapper.class);
            context.getBean(DataSource.class).getConnection().close(); // opens the pool outside the resource
            // The resource is the mapper's binary class name plus the method, here
            // com.alibaba.csp.ahas.sentinel.SentinelDataAccessStarterTest$PingMapper.ping.
            Rules.qps1(PingMapper.class.getName() + ".ping");
            assertEquals(1, mapper.ping());
            // Any exception type is accepted, since the wrapping differs from the Redis case; only
            // the root cause is checked.
            Exception e = assertThrows(Exception.class, mapper::ping);
            assertTrue(NestedExceptionUtils.getRootCause(e) instanceof FlowException);
        });
    }

    @Test
    void stepsAsideWhenAgentPresent() {
        // The property is set only while this context runs.
        mybatis.withSystemProperties("pts.agentHome=/opt/ahas")
            .run(context -> assertThat(context).doesNotHaveBean(SentinelMyBatisMapperInterceptor.class));
    }

    interface PingMapper {
        @Select("SELECT 1")
        int ping();
    }
}
