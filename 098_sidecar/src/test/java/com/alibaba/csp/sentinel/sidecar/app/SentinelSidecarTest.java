/*
 * Runs one sidecar inside this JVM in local mode and drives it through a single shared Thrift
 * client. Because sidecar and test share the JVM, the tests read Sentinel's static state directly,
 * such as cluster nodes and FlowRuleManager, to see the effect of each RPC. The @Order values
 * matter. The local limit on hello is checked first, before later tests replace the flow rules.
 * The resource-cap test relies on the none.example.io node that the API-match test creates.
 */
package com.alibaba.csp.sentinel.sidecar.app;

import com.alibaba.csp.sentinel.Constants;
import com.alibaba.csp.sentinel.SphU;
import com.alibaba.csp.sentinel.property.DynamicSentinelProperty;
import com.alibaba.csp.sentinel.sidecar.api.match.AppHttpApiMatch;
import com.alibaba.csp.sentinel.sidecar.api.match.HttpDefaultResourceNameStrategy;
import com.alibaba.csp.sentinel.sidecar.app.api.HttpApiDefinitionManager;
import com.alibaba.csp.sentinel.sidecar.app.filters.HttpFilter;
import com.alibaba.csp.sentinel.sidecar.client.BlockException;
import com.alibaba.csp.sentinel.sidecar.client.SentinelHttpRequest;
import com.alibaba.csp.sentinel.sidecar.rpc.SentinelRpc;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRule;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRuleManager;
import com.alibaba.csp.sentinel.slots.clusterbuilder.ClusterBuilderSlot;
import com.alibaba.fastjson.JSON;

import java.util.Collections;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The sidecar started with local rules, called over its Netty RPC server as the nginx module does.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SentinelSidecarTest {

    /**
     * Shared by every test; created once in start and torn down in stop.
     */
    private static SidecarRunner sidecar;
    private static SentinelRpc.Client client;
    private static int statusPort;

    @BeforeAll
    static void start() throws Exception {
        int port = SidecarRunner.freePort();
        statusPort = SidecarRunner.freePort();
        sidecar = new SidecarRunner("--local", "--port=" + port, "--ahas.sidecar.status.addr=" + statusPort);
        // client connects with retries, so this returns only once the RPC server accepts
        // connections.
        client = SidecarRunner.client(port);
    }

    @AfterAll
    static void stop() throws Exception {
        // Closes the client's socket before the sidecar's server is destroyed.
        client.getInputProtocol().getTransport().close();
        sidecar.stop();
    }

    /**
     * Enters through httpEntry and closes again; the name shows as the resource's node.
     */
    private static void httpEntry(String host, String path, String clientPath) throws Exception {
        // A positive id means an entry was opened under the resolved name; closing it right away
        // still leaves the name's cluster node behind for the asserts.
        long id = client.httpEntry(new SentinelHttpRequest(host, path).setClientRequestPath(clientPath));
        assertTrue(id > 0);
        client.close(id);
    }

    @Test
    @Order(0)
    void localModeAllowsHelloThreeTimesASecond() throws Exception {
        // Three entries, each closed at once, fit the limit; the fourth within the same second is
        // refused with BlockException.
        for (int i = 0; i < 3; i++) {
            client.close(client.entry("hello"));
        }
        assertThrows(BlockException.class, () -> client.entry("hello"));
    }

    @Test
    @Order(1)
    void qpsOneRuleBlocksTheSecondEntryAndCloseExitsIt() throws Exception {
        FlowRule rule = new FlowRule("qps-one").setCount(1);
        // loadRules replaces every flow rule loaded so far, the local hello limit included, which
        // the Order 0 test has already used.
        FlowRuleManager.loadRules(Collections.singletonList(rule));

        long id = client.entry("qps-one");
        assertTrue(id > 0);
        BlockException blocked = assertThrows(BlockException.class, () -> client.entry("qps-one"));
        // The rule sets no limit app, so the block reports Sentinel's default one.
        assertEquals("default", blocked.getRuleLimitApp());
        // Only the first entry, still open, counts as a running thread; the blocked call adds
        // none.
        assertEquals(1, ClusterBuilderSlot.getClusterNode("qps-one").curThreadNum());

        client.close(id);
        // close is one-way; the next call on the connection runs after it
        client.entry("after-close");
        assertEquals(0, ClusterBuilderSlot.getClusterNode("qps-one").curThreadNum());
    }

    @Test
    @Order(1)
    void closeExitsEveryEntryAfterTheRingWraps() throws Exception {
        // Three async entries are handed to a cache built with these sizes. close must exit all of
        // them, including those put after the ring wrapped, so the resource's thread count falls
        // back to 0.
        SentinelEntrySimpleTimeoutCache cache = new SentinelEntrySimpleTimeoutCache(2, 10_000, 128);
        for (int i = 0; i < 3; i++) {
            cache.put(SphU.asyncEntry("ring-wrap"));
        }
        cache.close();
        assertEquals(0, ClusterBuilderSlot.getClusterNode("ring-wrap").curThreadNum());
    }

    @Test
    @Order(2)
    void statusEndpointAnswersRunning() throws Exception {
        // The status server answers on its own port with exactly this body, trailing newline
        // included.
        assertEquals("{\"status\": \"RUNNING\"}\n", SidecarRunner.httpGet(statusPort));
    }

    /**
     * Six definitions, one per case the next test walks: exact host and path, host suffix with
     * path prefix, regexes named by their patterns, a path matched on the client request path, a
     * disabled catch-all, and a host-only definition with a constant name. DefaultHost names
     * requests that no definition matches. After Java and JSON unescaping, the doubled escapes
     * become \d in the regexes.
     */
    private static final String APIS = "{\"defaultResourceNameStrategy\":\"DefaultHost\",\"apiList\":["
            + "{\"apiName\":\"exact-api\",\"hostMatch\":{\"type\":\"Exact\",\"pattern\":\"a.example.com\"},"
            + "\"pathMatch\":{\"type\":\"Exact\",\"pattern\":\"/exact\"}},"
            + "{\"apiName\":\"prefix-api\",\"hostMatch\":{\"type\":\"Suffix\",\"pattern\":\".example.com\"},"
            + "\"pathMatch\":{\"type\":\"Prefix\",\"pattern\":\"/api/\"}},"
            + "{\"apiName\":\"regex-api\",\"hostMatch\":{\"type\":\"Regex\",\"pattern\":\"^r\\\\d+\\\\.example\\\\.org$\"},"
            + "\"pathMatch\":{\"type\":\"Regex\",\"pattern\":\"^/item/\\\\d+$\"},"
            + "\"resourceNameGenerator\":{\"strategy\":\"HostPatternAndPathPattern\"}},"
            + "{\"apiName\":\"client-path-api\",\"hostMatch\":{\"type\":\"Any\"},"
            + "\"pathMatch\":{\"type\":\"Exact\",\"pattern\":\"/origin\",\"useClientRequestPath\":true}},"
            + "{\"apiName\":\"off-api\",\"enable\":false,\"hostMatch\":{\"type\":\"Any\"},\"pathMatch\":{\"type\":\"Any\"}},"
            + "{\"apiName\":\"any-api\",\"hostMatch\":{\"type\":\"Exact\",\"pattern\":\"any.example.net\"},"
            + "\"resourceNameGenerator\":{\"strategy\":\"Constant\",\"pattern\":\"any-constant\"}}]}";

    @Test
    @Order(3)
    void httpEntryNamesRequestsByHostAndPathMatches() throws Exception {
        // Publishes the parsed definitions as a dynamic property, which the in-process sidecar
        // applies to the httpEntry calls that follow.
        HttpApiDefinitionManager.register2Property(
                new DynamicSentinelProperty<>(JSON.parseObject(APIS, AppHttpApiMatch.class)));

        httpEntry("a.example.com", "/exact", null);
        assertNotNull(ClusterBuilderSlot.getClusterNode("exact-api"));
        // a.example.com ends in .example.com and /api/orders starts with /api/, so prefix-api
        // names it; exact-api does not, its path being /exact only.
        httpEntry("a.example.com", "/api/orders", null);
        assertNotNull(ClusterBuilderSlot.getClusterNode("prefix-api"));
        httpEntry("r12.example.org", "/item/7", null);
        // HostPatternAndPathPattern joins the host regex and the path regex with nothing between
        // them, as the expected name shows.
        assertNotNull(ClusterBuilderSlot.getClusterNode("^r\\d+\\.example\\.org$^/item/\\d+$"));
        // The server path /rewritten matches nothing, but the client path /origin meets
        // client-path-api's exact match, whose host match is Any.
        httpEntry("b.example.io", "/rewritten", "/origin");
        assertNotNull(ClusterBuilderSlot.getClusterNode("client-path-api"));
        // no path match in the definition: any path
        httpEntry("any.example.net", "/whatever", null);
        assertNotNull(ClusterBuilderSlot.getClusterNode("any-constant"));
        // nothing matches (the disabled definition would): named by the host
        httpEntry("none.example.io", "/api/orders", null);
        assertNotNull(ClusterBuilderSlot.getClusterNode("none.example.io"));
        // The disabled definition never gets a node, though its Any host and Any path would take
        // every request.
        assertNull(ClusterBuilderSlot.getClusterNode("off-api"));
        // no host: no resource
        assertEquals(0, client.httpEntry(new SentinelHttpRequest("", "/exact")));
    }

    @Test
    @Order(4)
    void newNamesPastTheResourceCapShareTheOverflowResource() throws Exception {
        // The overflow resource is entered before the cap is reached, so it has a node of its own
        // to count passes on.
        SphU.entry(HttpFilter.Overflow_Resource_Name).exit();
        // MAX_SLOT_CHAIN_SIZE further resources make sure the cap is reached, whatever this JVM
        // had created before.
        for (int i = 0; i < Constants.MAX_SLOT_CHAIN_SIZE; i++) {
            SphU.entry("fill-" + i).exit();
        }
        // Pass counts taken before the two calls, to compare against afterwards.
        long overflowBefore = ClusterBuilderSlot.getClusterNode(HttpFilter.Overflow_Resource_Name).totalPass();
        long knownBefore = ClusterBuilderSlot.getClusterNode("none.example.io").totalPass();

        // A host never seen before gets no node past the cap, so its pass is counted on the
        // overflow resource.
        client.close(client.httpEntry(new SentinelHttpRequest("new.example.com", "/never-seen")));
        // none.example.io already has a node from the Order 3 test, so its pass still counts under
        // its own name.
        client.close(client.httpEntry(new SentinelHttpRequest("none.example.io", "/")));
        // As in the QPS test, this call runs after the one-way closes, so their exits are done
        // before the asserts.
        client.entry("after-close");

        assertNull(ClusterBuilderSlot.getClusterNode("new.example.com"));
        assertEquals(overflowBefore + 1, ClusterBuilderSlot.getClusterNode(HttpFilter.Overflow_Resource_Name).totalPass());
        assertEquals(knownBefore + 1, ClusterBuilderSlot.getClusterNode("none.example.io").totalPass());
    }
}
