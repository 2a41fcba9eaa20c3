/*
 * Loads a JSON configuration through DataSourceContainer.receive, then checks what
 * RouteConfigManager, MockConfigManager and SystemConfigManager return for each kind of lookup
 * key: a database name, a Redis URI with its db index, a method name, an HTTP URL, a topic, a
 * queue, or an exchange with a routing key. The managers are reached through static methods, so
 * each test first applies a whole document and then reads the shared state it leaves. A later
 * apply replaces that state. The strict-mode test shows this when a route-only document removes
 * the MySQL rule and resets the system settings to their defaults.
 */
package com.alibaba.csp.pts.config.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.csp.pts.config.manager.MockConfigManager;
import com.alibaba.csp.pts.config.manager.RouteConfigManager;
import com.alibaba.csp.pts.config.manager.SystemConfigManager;
import com.alibaba.csp.pts.model.config.mock.rule.FixedHttpResponseRule;
import com.alibaba.csp.pts.model.config.mock.rule.RemoteReturnValueRule;
import com.alibaba.csp.pts.model.config.route.elasticsearch.check.EsFieldOffsetCheckRule;
import com.alibaba.csp.pts.model.config.route.elasticsearch.route.EsDatabaseRouteRule;
import com.alibaba.csp.pts.model.config.route.mongodb.check.MongoFieldOffsetCheckRule;
import com.alibaba.csp.pts.model.config.route.mongodb.route.MongoDatabaseRouteRule;
import com.alibaba.csp.pts.model.config.route.redis.check.RedisRegexOffsetDataCheckRule;
import com.alibaba.csp.pts.model.config.route.redis.route.RedisKeyRouteRule;
import com.alibaba.csp.pts.model.config.route.sql.check.SqlColumnOffsetCheckRule;
import com.alibaba.csp.pts.model.config.route.sql.route.SqlDatabaseRouteRule;
import com.alibaba.csp.pts.model.config.route.sql.route.SqlInstanceRouteRule;
import com.alibaba.csp.pts.model.config.route.sql.route.SqlTableRouteRule;
import com.alibaba.csp.pts.model.config.route.tablestore.check.TablestoreColumnOffsetCheckRule;
import com.alibaba.csp.pts.model.config.route.tablestore.route.TablestoreTableRouteRule;

import java.io.InputStream;
import java.util.Scanner;

import org.junit.jupiter.api.Test;

/**
 * Rules in through the configuration, lookups out of each holder, keyed the way the plugins ask.
 */
class ConfigHoldersTest {

    /**
     * Reads the whole classpath resource as one string. The \A delimiter matches only at the start
     * of input, so next() returns everything. An empty file would make next() throw
     * NoSuchElementException.
     */
    static String sample() {
        InputStream in = ConfigHoldersTest.class.getResourceAsStream("/pts-config-sample.json");
        return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }

    /**
     * No address and no backup file are given and start is never called, so the JSON reaches the
     * managers only through receive. Any exception from receive propagates, and
     * DataSourceContainerTest relies on this to see a broken document rejected.
     */
    static void apply(String json) throws Exception {
        new DataSourceContainer(null, null).receive(json);
    }

    /**
     * Each store is looked up by the key its plugin has at hand, and a store with no check rules
     * yields an empty list rather than null.
     */
    @Test
    void routeRulesByDatabaseEndpointAndStore() throws Exception {
        apply(sample());
        // Both flags come from the route section of the sample.
        assertTrue(RouteConfigManager.enableAgent());
        assertTrue(RouteConfigManager.enableDataCheck());

        // A MySQL rule is keyed by database name. Route method 1 goes with a table rule whose
        // format puts a prefix in front of the table name.
        SqlTableRouteRule table = (SqlTableRouteRule) RouteConfigManager.getMySQLConfigHolder().getRouteRule("shop");
        assertEquals("pt_%s", table.getTableFormat());
        assertEquals(1, RouteConfigManager.getMySQLConfigHolder().getRouteMethod("shop"));
        assertTrue(RouteConfigManager.getMySQLConfigHolder().getCheckRules("shop").get(0)
            instanceof SqlColumnOffsetCheckRule);
        assertEquals("ORCL_PT",
            ((SqlDatabaseRouteRule) RouteConfigManager.getOracleConfigHolder().getRouteRule("ORCL")).getDatabase());
        // Route method 3 pairs with an instance rule, in the same way that method 1 pairs with a
        // table rule for shop.
        assertEquals(3, RouteConfigManager.getSqlServerConfigHolder().getRouteMethod("erp"));
        assertTrue(RouteConfigManager.getSqlServerConfigHolder().getRouteRule("erp") instanceof SqlInstanceRouteRule);
        assertTrue(RouteConfigManager.getOracleConfigHolder().getCheckRules("ORCL").isEmpty());

        // Redis rules are keyed by the full URI, including the db index after the last slash, and
        // the typed lookup returns the rule already cast.
        RedisKeyRouteRule redis = RouteConfigManager.getRedisConfigHolder()
            .getRouteRule("redis://127.0.0.1:6379/0", RedisKeyRouteRule.class);
        assertEquals("pt_", redis.getKeyPrefix());
        assertEquals(Integer.valueOf(3600), redis.getExpireTime());
        // the any-host URI of Redisson finds the rule of the same db, another db finds none
        assertEquals(redis, RouteConfigManager.getRedisConfigHolder().getRouteRule("redis://*/0", RedisKeyRouteRule.class));
        assertNull(RouteConfigManager.getRedisConfigHolder().getRouteRule("redis://127.0.0.1:6379/1", RedisKeyRouteRule.class));
        RedisRegexOffsetDataCheckRule redisCheck = (RedisRegexOffsetDataCheckRule) RouteConfigManager
            .getRedisConfigHolder().getCheckRules("redis://127.0.0.1:6379/0").get(0);
        // Redis check rules are grouped by command name, so the regex for GET is reached through
        // getRules("GET").
        assertEquals("user:(\\d+)", redisCheck.getRules("GET").get(0).getRegex());

        // Mongo rules, like SQL rules, are keyed by database name, and offsets are listed per
        // collection.
        assertEquals("crm_pt", RouteConfigManager.getMongoConfigHolder()
            .getRouteRule("crm", MongoDatabaseRouteRule.class).getDatabase());
        assertEquals(100000000L, ((MongoFieldOffsetCheckRule) RouteConfigManager.getMongoConfigHolder()
            .getCheckRules("crm").get(0)).getOffsets("user").get(0).getOffset());

        // Elasticsearch and Tablestore each hold a single rule with no key, and their offsets are
        // looked up by dotted field path.
        assertEquals("pt_%s", ((EsDatabaseRouteRule) RouteConfigManager.getEsConfigHolder().getRouteRule()).getIndexFormat());
        assertEquals(Long.valueOf(100000000L), ((EsFieldOffsetCheckRule) RouteConfigManager.getEsConfigHolder()
            .getDatabase().getDataCheckRules().get(0)).getOffset("user.uid"));

        assertEquals("pt_%s", RouteConfigManager.getTablestoreConfigHolder()
            .getRouteRule(TablestoreTableRouteRule.class).getTableFormat());
        assertEquals(Long.valueOf(100000000L), ((TablestoreColumnOffsetCheckRule) RouteConfigManager
            .getTablestoreConfigHolder().getCheckRules().get(0)).getOffset("order.id"));
    }

    /**
     * Covers the mock holders, which are keyed by method name, URL, topic, queue, or exchange plus
     * routing key.
     */
    @Test
    void mockRulesByMethodUriTopicQueueAndExchange() throws Exception {
        apply(sample());
        assertEquals("com.example.PayService",
            MockConfigManager.getDubboConfigHolder().getMockRules("pay").get(0).getServiceName());
        // A method name with no rule gives an empty list, while the HTTP and message holders below
        // return null for a missing key.
        assertTrue(MockConfigManager.getDubboConfigHolder().getMockRules("refund").isEmpty());

        FixedHttpResponseRule http = (FixedHttpResponseRule) MockConfigManager.getHttpClientConfigHolder()
            .get("http://127.0.0.1:8080/pay").getReturnValueRule();
        assertEquals("{\"paid\":true}", http.getReturnBody());
        assertNull(MockConfigManager.getHttpClientConfigHolder().get("http://127.0.0.1:8080/refund"));

        // The same Kafka topic serves both the consumer and the producer lookup.
        assertEquals("orders", MockConfigManager.getKafkaConfigHolder().getConsumerMockRule("orders").getTopic());
        assertEquals("orders", MockConfigManager.getKafkaConfigHolder().getProducerMockRule("orders").getTopic());
        // bills has no Kafka producer rule even though RocketMQ has one under that name, so each
        // broker's rules are kept apart.
        assertNull(MockConfigManager.getKafkaConfigHolder().getProducerMockRule("bills"));

        // The no-argument getMockRules returns every method rule, and the sample holds exactly
        // one.
        assertEquals(1, MockConfigManager.getMethodConfigHolder().getMockRules().size());
        assertEquals("com.example.Inventory",
            MockConfigManager.getMethodConfigHolder().getMockRules("reserve").get(0).getClassName());

        assertEquals("mails", MockConfigManager.getRabbitMQConfigHolder().getConsumerMockRule("mails").getQueue());
        // A RabbitMQ producer rule needs both the exchange and the routing key. The same exchange
        // with another key finds nothing.
        assertEquals("order.created", MockConfigManager.getRabbitMQConfigHolder()
            .getProducerMockRule("events", "order.created").getRoutingKey());
        assertNull(MockConfigManager.getRabbitMQConfigHolder().getProducerMockRule("events", "order.paid"));

        // This return value is fetched from a remote mock address instead of being fixed in the
        // rule.
        assertEquals("http://127.0.0.1:9000/mock", ((RemoteReturnValueRule) MockConfigManager
            .getRocketMQConfigHolder().getProducerMockRule("bills").getReturnValueRule()).getMockApiAddr());
    }

    /**
     * Strict mode only affects what callers do with a missing rule. The holders still answer as
     * usual, and a later minimal document turns strict mode off.
     */
    @Test
    void strictModeWithAndWithoutMatchingRule() throws Exception {
        apply(sample());
        assertTrue(SystemConfigManager.isInStrictRoutingMode());
        assertEquals(1, RouteConfigManager.getMySQLConfigHolder().getRouteMethod("shop"));
        // no rule for this database: in strict mode the routers block such load-test traffic
        assertNull(RouteConfigManager.getMySQLConfigHolder().getRouteRule("stock"));
        // With no rule, the route method is -1 rather than an exception.
        assertEquals(-1, RouteConfigManager.getMySQLConfigHolder().getRouteMethod("stock"));
        assertEquals("orders", SystemConfigManager.getAppName());

        // A document with only enableAgent resets every other setting: strict mode goes off, the
        // tracing provider falls back to pts, the MySQL rule disappears, and the license key
        // becomes an empty string rather than null.
        apply("{\"route\": {\"enableAgent\": true}}");
        assertFalse(SystemConfigManager.isInStrictRoutingMode());
        assertEquals("pts", SystemConfigManager.getTracingProvider());
        assertNull(RouteConfigManager.getMySQLConfigHolder().getRouteRule("shop"));
        assertEquals("", SystemConfigManager.getLicenseKey());
    }
}
