/*
 * Runs the Tablestore 5.x SyncClient against a local TablestoreStandIn that keeps rows per table.
 * The tests cover shadow-table routing, blocking of a normal row whose key carries load-test data,
 * and the request recorded in a client span. Each test opens the server in try-with-resources,
 * applies its rules, and builds a client with the same ak/sk pair the server was given. The
 * routing and blocking tests shut the client down before counting rows.
 */
package com.alibaba.csp.pts.plugin.router.tablestore.v5x;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.csp.ahas.stub.tablestore.TablestoreStandIn;
import com.alibaba.csp.pts.model.constants.RpcTypes;
import com.alibaba.csp.pts.model.exception.PtsBlockException;
import com.alibaba.csp.pts.test.AgentTestSupport;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.ClientTracer;
import com.alibaba.csp.pts.tracer.api.EmptyTracingHandler;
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
            // tableFormat pt_%s takes the table name as its argument, so orders becomes pt_orders.
            AgentTestSupport.applyRules("{\"route\":{\"enableAgent\":true,\"enableDataCheck\":true,"
                + "\"tablestore\":{\"routeRule\":{\"tableFormat\":\"pt_%s\"}}}}");
            SyncClient client = new SyncClient(tablestore.getEndpoint(), "ak", "sk", "instance");
            Span span = AgentTestSupport.markTestTraffic();
            try {
                client.putRow(order(1));
            } finally {
                AgentTestSupport.endTestTraffic(span);
            }
            // Written after the window, this row keeps table orders.
            client.putRow(order(2));
            client.shutdown();
            // Each table holds exactly one row: the load-test row in pt_orders and the normal one
            // in orders.
            assertEquals(1, tablestore.rows("pt_orders").size());
            assertEquals(1, tablestore.rows("orders").size());
        }
    }

    @Test
    void normalTrafficWithTestDataIsBlocked() throws Exception {
        try (TablestoreStandIn tablestore = new TablestoreStandIn("ak", "sk")) {
            // The check rule keys its offset by table and column, orders.id, with an offset of
            // 100000000.
            AgentTestSupport.applyRules("{\"route\":{\"enableAgent\":true,\"enableDataCheck\":true,\"tablestore\":"
                + "{\"checkRules\":[{\"checkMethod\":1,\"offsets\":{\"orders.id\":100000000}}]}}}");
            SyncClient client = new SyncClient(tablestore.getEndpoint(), "ak", "sk", "instance");
            // Id 100000003 is past the offset of 100000000, so this normal put is expected to be
            // blocked; id 3 goes through, and the single row in orders shows the blocked row was
            // never written.
            assertThrows(PtsBlockException.class, () -> client.putRow(order(100000003)));
            client.putRow(order(3));
            client.shutdown();
            assertEquals(1, tablestore.rows("orders").size());
        }
    }

    @Test
    void tablestoreClientSpanGetsTheRequest() throws Exception {
        try (TablestoreStandIn tablestore = new TablestoreStandIn("ak", "sk")) {
            AgentTestSupport.applyRules("{\"route\":{\"enableAgent\":true}}");
            SyncClient client = new SyncClient(tablestore.getEndpoint(), "ak", "sk", "instance");
            // the Tablestore client span the tracer plugin (080) opens around the call
            ClientTracer tracer = TracerFactory.getClientTracer();
            // clientSend starts the span and setRpcApi types it as a Tablestore client span; the
            // finally block closes it with status 200 and shuts the client down.
            Span span = tracer.clientSend(EmptyTracingHandler.getInstance());
            tracer.setRpcApi(span, RpcTypes.TABLESTORE_CLIENT, "tablestore-traced");
            try {
                client.putRow(order(7));
            } finally {
                tracer.clientReceived(span, "200", EmptyTracingHandler.getInstance());
                client.shutdown();
            }
            String line = AgentTestSupport.awaitDigest("\"rpc.api\":\"tablestore-traced\"");
            // The recorded parameters start with the table name, orders.
            assertTrue(line.contains("\"rpc.param\":\"orders"), line);
        }
    }

    /**
     * Builds a put for table orders whose primary key is the single long column id.
     */
    private static PutRowRequest order(long id) {
        return new PutRowRequest(new RowPutChange("orders",
            PrimaryKeyBuilder.createPrimaryKeyBuilder().addPrimaryKeyColumn("id", PrimaryKeyValue.fromLong(id)).build()));
    }
}
