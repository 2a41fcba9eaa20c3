package com.example.sentinel.mybatis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.csp.pts.test.AgentTestSupport;
import com.alibaba.csp.sentinel.slots.block.flow.FlowException;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRule;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRuleManager;

import java.util.Collections;

import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.datasource.unpooled.UnpooledDataSource;
import org.apache.ibatis.exceptions.PersistenceException;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.junit.jupiter.api.Test;

/**
 * Runs with the agent against the machine's MariaDB: every MyBatis configuration gets the Sentinel
 * mapper interceptor (the one of the Spring Boot starter, 003), whose resource is the mapped
 * statement id; a blocked query fails with the FlowException wrapped by MyBatis and the proxy.
 */
class MyBatisPluginTest {

    interface PingMapper {
        @Select("SELECT 1")
        int ping();

        @Select("SELECT 2")
        int warmUp();
    }

    @Test
    void secondMapperCallIsBlocked() throws Exception {
        FlowRuleManager.loadRules(Collections.singletonList(new FlowRule(PingMapper.class.getName() + ".ping").setCount(1)));
        Configuration configuration = new Configuration(new Environment("test", new JdbcTransactionFactory(),
            new UnpooledDataSource("com.mysql.cj.jdbc.Driver", "jdbc:mysql://" + System.getProperty("mysql.host", "127.0.0.1")
                + ":3306/test", "root", "")));
        AgentTestSupport.awaitWoven("org.apache.ibatis.plugin.InterceptorChain");
        configuration.addMapper(PingMapper.class);
        try (SqlSession session = new SqlSessionFactoryBuilder().build(configuration).openSession()) {
            // a first statement opens the connection and starts Sentinel, so the two pings follow closely
            session.getMapper(PingMapper.class).warmUp();
            assertEquals(1, session.getMapper(PingMapper.class).ping());
            PersistenceException e = assertThrows(PersistenceException.class, () -> session.getMapper(PingMapper.class).ping());
            Throwable cause = e;
            while (cause.getCause() != null) {
                cause = cause.getCause();
            }
            assertTrue(cause instanceof FlowException, e.toString());
        }
    }
}
