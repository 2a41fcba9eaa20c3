/*
 * Exercises the same blocking path for Connector/J 8.0, where the plugin works on the driver's
 * NativeSession. With a count-1 rule on the collapsed SQL, a first prepared query computes 41 + 1,
 * and a repeat of it is rejected.
 */
package com.alibaba.csp.sentinel.plugin.mysql.cj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.csp.pts.test.AgentTestSupport;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRule;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRuleManager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * Runs with the agent and -Dahas.sentinel.agent.plugin.db.enabled=true against the machine's
 * MariaDB through Connector/J 8.0: the resource is the prepared SQL with its whitespace cleaned, and
 * a blocked statement fails with SQLException("SentinelBlockException").
 */
class NativeSessionPluginTest {

    @Test
    void secondQueryIsBlocked() throws Exception {
        FlowRuleManager.loadRules(Collections.singletonList(new FlowRule("SELECT ? + 1").setCount(1)));
        try (Connection connection = DriverManager.getConnection(
            "jdbc:mysql://" + System.getProperty("mysql.host", "127.0.0.1") + ":3306/test?useSSL=false", "root", "")) {
            AgentTestSupport.awaitWoven("com.mysql.cj.NativeSession");
            // A newline plus two spaces here against single spaces in the rule; the two meet only
            // through whitespace cleaning.
            PreparedStatement statement = connection.prepareStatement("SELECT ?\n  + 1");
            statement.setInt(1, 41);
            try (ResultSet resultSet = statement.executeQuery()) {
                resultSet.next();
                assertEquals(42, resultSet.getInt(1));
            }
            // The second run falls in the same one-second window as the first, so it exceeds the
            // count of 1.
            SQLException e = assertThrows(SQLException.class, statement::executeQuery);
            assertEquals("SentinelBlockException", e.getMessage());
        }
    }
}
