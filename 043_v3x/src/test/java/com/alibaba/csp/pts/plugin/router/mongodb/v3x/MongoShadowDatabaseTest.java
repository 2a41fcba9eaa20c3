/*
 * Drives a MongoDB 3.x client against an in-memory mongo-java-server to check three agent
 * features: routing load-test traffic to a shadow database, blocking normal writes that carry
 * load-test data, and recording the command in a client span. Each test binds its own server,
 * applies a JSON rule set, runs its operations, and closes client and server in finally so a
 * failed assertion leaves no listener behind. Rules are applied after the client is built, so the
 * tests expect them to take effect on an existing client.
 */
package com.alibaba.csp.pts.plugin.router.mongodb.v3x;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.csp.pts.model.constants.RpcTypes;
import com.alibaba.csp.pts.model.exception.PtsBlockException;
import com.alibaba.csp.pts.test.AgentTestSupport;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.ClientTracer;
import com.alibaba.csp.pts.tracer.api.EmptyTracingHandler;
import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoCollection;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.net.InetSocketAddress;

import org.bson.Document;
import org.junit.jupiter.api.Test;

import pts.shade.io.opentracing.Span;

/**
 * Runs with the agent attached against mongo-java-server: load-test writes go to the shadow
 * database of the rule, strict mode blocks a database with no rule.
 */
class MongoShadowDatabaseTest {

    @Test
    void testTrafficWritesTheShadowDatabase() throws Exception {
        MongoServer server = new MongoServer(new MemoryBackend());
        // bind() picks a free port and returns it, so the client connects to whatever host and
        // port it got.
        InetSocketAddress address = server.bind();
        MongoClient client = new MongoClient(new ServerAddress(address.getHostString(), address.getPort()));
        try {
            // The rule maps database crm to crm_pt; strictRoutingMode makes load-test traffic to a
            // database with no rule fail instead of passing through.
            AgentTestSupport.applyRules("{\"system\":{\"strictRoutingMode\":true},\"route\":{\"enableAgent\":true,\"mongodb\":["
                + "{\"database\":\"crm\",\"routeRule\":{\"database\":\"crm_pt\"}}]}}");
            MongoCollection<Document> users = client.getDatabase("crm").getCollection("user");
            Span span = AgentTestSupport.markTestTraffic();
            try {
                users.insertOne(new Document("uid", 1));
                // The count runs inside the load-test window, so it reads crm_pt too and finds the
                // document just written there.
                assertEquals(1, users.countDocuments(new Document("uid", 1)), "a load-test read of the routed database");
                // Database other has no rule, so in strict mode the load-test insert is expected
                // to throw PtsBlockException.
                assertThrows(PtsBlockException.class,
                    () -> client.getDatabase("other").getCollection("user").insertOne(new Document("uid", 3)));
            } finally {
                AgentTestSupport.endTestTraffic(span);
            }
            // Outside the window the same collection handle writes the real crm database.
            users.insertOne(new Document("uid", 2));
            // Checked with normal traffic after the window: uid 1 sits only in crm_pt, uid 2 only
            // in crm, and other stayed empty because the blocked insert never ran.
            assertEquals(1, client.getDatabase("crm_pt").getCollection("user").countDocuments(new Document("uid", 1)));
            assertEquals(0, users.countDocuments(new Document("uid", 1)));
            assertEquals(1, users.countDocuments(new Document("uid", 2)));
            assertEquals(0, client.getDatabase("other").getCollection("user").countDocuments());
        } finally {
            client.close();
            server.shutdown();
        }
    }

    @Test
    void normalTrafficWithTestDataIsBlocked() throws Exception {
        MongoServer server = new MongoServer(new MemoryBackend());
        InetSocketAddress address = server.bind();
        MongoClient client = new MongoClient(new ServerAddress(address.getHostString(), address.getPort()));
        try {
            // With enableDataCheck on, the rule for crm checks field uid of collection user
            // against an offset of 100000000.
            AgentTestSupport.applyRules("{\"route\":{\"enableAgent\":true,\"enableDataCheck\":true,\"mongodb\":[{\"database\":\"crm\","
                + "\"checkRules\":[{\"checkMethod\":1,\"offsets\":[{\"collection\":\"user\",\"field\":\"uid\",\"offset\":100000000}]}]}]}}");
            MongoCollection<Document> users = client.getDatabase("crm").getCollection("user");
            // 100000005 lies past the offset of 100000000, so this normal insert is expected to be
            // blocked, while uid 5 goes through; the count of 1 shows the blocked document was
            // never written.
            assertThrows(PtsBlockException.class, () -> users.insertOne(new Document("uid", 100000005L)));
            users.insertOne(new Document("uid", 5L));
            assertEquals(1, users.countDocuments());
        } finally {
            client.close();
            server.shutdown();
        }
    }

    @Test
    void mongoClientSpanGetsTheCommand() throws Exception {
        MongoServer server = new MongoServer(new MemoryBackend());
        InetSocketAddress address = server.bind();
        MongoClient client = new MongoClient(new ServerAddress(address.getHostString(), address.getPort()));
        try {
            AgentTestSupport.applyRules("{\"route\":{\"enableAgent\":true}}");
            // the MongoDB client span the tracer plugin (066) opens around the call
            ClientTracer tracer = TracerFactory.getClientTracer();
            // clientSend starts the span and setRpcApi types it as a MongoDB client span;
            // clientReceived in finally closes it with status 200 even if the insert throws.
            Span span = tracer.clientSend(EmptyTracingHandler.getInstance());
            tracer.setRpcApi(span, RpcTypes.MONGODB_CLIENT, "mongo");
            try {
                client.getDatabase("crm").getCollection("tagged").insertOne(new Document("uid", 9));
            } finally {
                tracer.clientReceived(span, "200", EmptyTracingHandler.getInstance());
            }
            // awaitDigest waits for a digest line holding the given text; the API is the command
            // name plus namespace, here insert on crm.tagged, and the parameters start with the
            // database name.
            String line = AgentTestSupport.awaitDigest("\"rpc.api\":\"insert crm.tagged\"");
            assertTrue(line.contains("\"rpc.param\":\"[crm, "), line);
        } finally {
            client.close();
            server.shutdown();
        }
    }
}
