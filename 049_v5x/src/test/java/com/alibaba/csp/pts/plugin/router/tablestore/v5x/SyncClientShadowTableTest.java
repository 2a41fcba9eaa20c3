package com.alibaba.csp.pts.plugin.router.tablestore.v5x;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.csp.ahas.stub.tablestore.TablestoreStandIn;
import com.alibaba.csp.pts.test.AgentTestSupport;
import com.alicloud.openservices.tablestore.SyncClient;
import com.alicloud.openservices.tablestore.model.PrimaryKeyBuilder;
import com.alicloud.openservices.tablestore.model.PrimaryKeyValue;
import com.alicloud.openservices.tablestore.model.PutRowRequest;
import com.alicloud.openservices.tablestore.model.RowPutChange;

import org.junit.jupiter.api.Test;

import pts.shade.io.opentracing.Span;

/**
 * Runs with the agent attached against the Tablestore stand-in (stubs/tablestore): load-test rows
 * go to the shadow table of the rule, also with the data check on and no check rules.
 */
class SyncClientShadowTableTest {

    @Test
    void testTrafficWritesTheShadowTable() throws Exception {
        try (TablestoreStandIn tablestore = new TablestoreStandIn("ak", "sk")) {
            AgentTestSupport.applyRules("{\"route\":{\"enableAgent\":true,\"enableDataCheck\":true,"
                + "\"tablestore\":{\"routeRule\":{\"tableFormat\":\"pt_%s\"}}}}");
            SyncClient client = new SyncClient(tablestore.getEndpoint(), "ak", "sk", "instance");
            Span span = AgentTestSupport.markTestTraffic();
            try {
                client.putRow(order(1));
            } finally {
                AgentTestSupport.endTestTraffic(span);
            }
            client.putRow(order(2));
            client.shutdown();
            assertEquals(1, tablestore.rows("pt_orders").size());
            assertEquals(1, tablestore.rows("orders").size());
        }
    }

    private static PutRowRequest order(long id) {
        return new PutRowRequest(new RowPutChange("orders",
            PrimaryKeyBuilder.createPrimaryKeyBuilder().addPrimaryKeyColumn("id", PrimaryKeyValue.fromLong(id)).build()));
    }
}
