package com.alibaba.csp.sentinel.demo;

import com.alibaba.csp.sentinel.demo.degrade.RtDegradeTest;
import com.alibaba.csp.sentinel.slots.clusterbuilder.ClusterBuilderSlot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each demo main runs to its end. JUnit's Test is written out in full: the demo class is named Test.
 */
class DemoMainsTest {

    @org.junit.jupiter.api.Test
    void contextsMainRunsPastTheContextLimit() {
        Test.main(new String[0]);
        // Beyond 2000 context names, entries run in a NullContext and leave no statistics.
        assertNull(ClusterBuilderSlot.getClusterNode("abc"));
    }

    @org.junit.jupiter.api.Test
    void rtDegradeMainRunsToItsEnd() {
        RtDegradeTest.main(new String[0]);
        // 124 fast and 5 slow calls reach resource A (passed or blocked).
        assertEquals(129, ClusterBuilderSlot.getClusterNode("A").totalRequest());
        // The slow calls trip the rule, which then blocks the calls after them.
        assertTrue(ClusterBuilderSlot.getClusterNode("A").blockRequest() > 0);
    }
}
