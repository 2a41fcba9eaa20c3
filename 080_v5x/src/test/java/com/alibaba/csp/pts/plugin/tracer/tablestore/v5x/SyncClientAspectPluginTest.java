/*
 * Checks that a Tablestore putRow made through SyncClient is recorded as a client span. A local
 * TablestoreStandIn server, closed by try-with-resources, supplies the endpoint. The test builds a
 * row keyed by id 7 with one name column in a table named per run, then writes it inside a
 * test-traffic span. It then checks that the server stored exactly one row and that the digest
 * line holds the trace id, api putRow, the endpoint and result 200.
 */
package com.alibaba.csp.pts.plugin.tracer.tablestore.v5x;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.csp.ahas.stub.tablestore.TablestoreStandIn;
import com.alibaba.csp.pts.test.AgentTestSupport;
import com.alicloud.openservices.tablestore.SyncClient;
import com.alicloud.openservices.tablestore.model.Column;
import com.alicloud.openservices.tablestore.model.ColumnValue;
import com.alicloud.openservices.tablestore.model.PrimaryKeyBuilder;
import com.alicloud.openservices.tablestore.model.PrimaryKeyValue;
import com.alicloud.openservices.tablestore.model.PutRowRequest;
import com.alicloud.openservices.tablestore.model.RowPutChange;

import org.junit.jupiter.api.Test;

import pts.shade.io.opentracing.Span;

/**
 * Runs with the agent attached against the Tablestore stand-in (stubs/tablestore): a row written
 * through the SyncClient is a client span in the trace digest.
 */
class SyncClientAspectPluginTest {

    @Test
    void putRowIsTraced() throws Exception {
        AgentTestSupport.applyRules("{\"route\":{\"enableAgent\":true}}");
        // A per-run table name keeps the rows and digest lines of earlier runs from matching.
        String table = "orders" + System.nanoTime();
        try (TablestoreStandIn tablestore = new TablestoreStandIn("ak", "sk")) {
            // The client is given the same ak and sk values the server was created with.
            SyncClient client = new SyncClient(tablestore.getEndpoint(), "ak", "sk", "instance");
            RowPutChange change = new RowPutChange(table, PrimaryKeyBuilder.createPrimaryKeyBuilder()
                .addPrimaryKeyColumn("id", PrimaryKeyValue.fromLong(7)).build());
            change.addColumn(new Column("name", ColumnValue.fromString("n")));
            // Only putRow runs inside the test-traffic span, so row and client setup add no spans
            // to this trace.
            Span span = AgentTestSupport.markTestTraffic();
            String traceId = AgentTestSupport.currentTraceId();
            try {
                client.putRow(new PutRowRequest(change));
            } finally {
                AgentTestSupport.endTestTraffic(span);
                // shutdown sits in finally so the client is closed even when putRow throws.
                client.shutdown();
            }
            assertEquals(1, tablestore.rows(table).size());
            // The search text has no closing quote after the table name, so it matches an
            // rpc.param that starts with the table and continues after it.
            String line = AgentTestSupport.awaitDigest("\"rpc.param\":\"" + table);
            assertTrue(line.contains("\"traceId\":\"" + traceId + "\"") && line.contains("\"rpc.api\":\"putRow\""), line);
            assertTrue(line.contains("\"rpc.endpoint\":\"" + tablestore.getEndpoint() + "\"") && line.contains("\"rpc.result.code\":\"200\""), line);
        }
    }
}
