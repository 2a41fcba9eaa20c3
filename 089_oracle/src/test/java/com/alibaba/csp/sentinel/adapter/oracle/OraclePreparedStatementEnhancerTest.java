package com.alibaba.csp.sentinel.adapter.oracle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.csp.sentinel.slots.block.flow.FlowRule;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRuleManager;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;
import com.taobao.csp.ahas.service.bridge.exception.InterruptProcessException;

import java.sql.SQLException;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * No Oracle server can be had here, and the driver's T4CPreparedStatement exists only on a live
 * connection: the enhancer is called with a statement carrying the driver's fields (no bind row). The
 * resource is the statement's original SQL with its whitespace cleaned; a blocked execution is ended
 * with SQLException("SentinelBlockException").
 */
class OraclePreparedStatementEnhancerTest {

    static class Sql {
        String originalSql = "SELECT name\n    FROM users WHERE id = ?";
    }

    static class Statement {
        Sql sqlObject = new Sql();
        Object[][] binders;
    }

    @Test
    void secondExecutionIsBlocked() throws Exception {
        FlowRuleManager.loadRules(Collections.singletonList(new FlowRule("SELECT name FROM users WHERE id = ?").setCount(1)));
        OraclePreparedStatementEnhancer enhancer = new OraclePreparedStatementEnhancer();
        InvokeEvent event = new InvokeEvent();
        event.setTarget(new Statement());
        enhancer.beforeAdvice(event);
        enhancer.afterAdvice(event, null);
        InterruptProcessException e = assertThrows(InterruptProcessException.class, () -> enhancer.beforeAdvice(event));
        assertTrue(e.getResponse() instanceof SQLException);
        assertEquals("SentinelBlockException", ((SQLException) e.getResponse()).getMessage());
    }
}
