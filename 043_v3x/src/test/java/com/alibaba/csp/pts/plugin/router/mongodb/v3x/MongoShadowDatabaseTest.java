package com.alibaba.csp.pts.plugin.router.mongodb.v3x;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.csp.pts.model.exception.PtsBlockException;
import com.alibaba.csp.pts.test.AgentTestSupport;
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
        InetSocketAddress address = server.bind();
        MongoClient client = new MongoClient(new ServerAddress(address.getHostString(), address.getPort()));
        try {
            AgentTestSupport.applyRules("{\"system\":{\"strictRoutingMode\":true},\"route\":{\"enableAgent\":true,\"mongodb\":["
                + "{\"database\":\"crm\",\"routeRule\":{\"database\":\"crm_pt\"}}]}}");
            MongoCollection<Document> users = client.getDatabase("crm").getCollection("user");
            Span span = AgentTestSupport.markTestTraffic();
            try {
                users.insertOne(new Document("uid", 1));
                assertThrows(PtsBlockException.class,
                    () -> client.getDatabase("other").getCollection("user").insertOne(new Document("uid", 3)));
            } finally {
                AgentTestSupport.endTestTraffic(span);
            }
            users.insertOne(new Document("uid", 2));
            assertEquals(1, client.getDatabase("crm_pt").getCollection("user").countDocuments(new Document("uid", 1)));
            assertEquals(0, users.countDocuments(new Document("uid", 1)));
            assertEquals(1, users.countDocuments(new Document("uid", 2)));
            assertEquals(0, client.getDatabase("other").getCollection("user").countDocuments());
        } finally {
            client.close();
            server.shutdown();
        }
    }
}
