/*
 * Starts an in-memory Mongo wire server on a free port, connects the 3.x driver to it and checks
 * the agent's digest log. An insert must become a span with rpc.type 10, API "insert crm.user", an
 * endpoint of host, port and database, and code 200. A command the server does not know must throw
 * MongoException and leave a span with code 500.
 */
package com.alibaba.csp.pts.plugin.tracer.mongodb.v3x;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.csp.pts.test.AgentTestSupport;
import com.mongodb.MongoClient;
import com.mongodb.MongoException;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoDatabase;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.net.InetSocketAddress;

import org.bson.Document;
import org.junit.jupiter.api.Test;

/**
 * Runs with the agent attached and -Dpts.agent.mongo.plugin.enabled=true, against an embedded Mongo wire
 * server (mongo-java-server).
 */
class MongoConnectionAspectPluginTest {

    @Test
    void commandsBecomeClientSpans() throws Exception {
        AgentTestSupport.applyRules("{\"route\":{\"enableAgent\":true}}");
        MongoServer server = new MongoServer(new MemoryBackend());
        // Port 0 binds any free port; the actual one is read back for the client and the expected
        // endpoint.
        server.bind("127.0.0.1", 0);
        InetSocketAddress address = server.getLocalAddress();
        MongoClient client = new MongoClient(new ServerAddress("127.0.0.1", address.getPort()));
        try {
            MongoDatabase db = client.getDatabase("crm");
            db.getCollection("user").insertOne(new Document("uid", 7));
            // The API name joins the command and the namespace: insert into database "crm",
            // collection "user".
            String line = AgentTestSupport.awaitDigest("\"rpc.api\":\"insert crm.user\"");
            // The endpoint ends with the database name, so it changes with the port picked above.
            assertTrue(line.contains("\"rpc.type\":10") && line.contains("\"rpc.endpoint\":\"mongodb://127.0.0.1:" + address.getPort() + "/crm\"")
                && line.contains("\"rpc.result.code\":\"200\""), line);

            // The server answers an unknown command with an error, which the driver raises as
            // MongoException.
            assertThrows(MongoException.class, () -> db.runCommand(new Document("noSuchCommand", 1)));
            // Found by the command name alone, which appears in the failed span's line.
            assertTrue(AgentTestSupport.awaitDigest("noSuchCommand").contains("\"rpc.result.code\":\"500\""));
        } finally {
            client.close();
            server.shutdown();
        }
    }
}
