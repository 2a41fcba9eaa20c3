/*
 * Checks MongoSecurityChecker against data-check rules loaded through RouteConfigManager, and the
 * rpc api labels the query and update parsers give legacy calls. The first test runs filters as
 * normal traffic and then inside a load-test trace, expecting PtsBlockException whenever a watched
 * value does not match the kind of traffic.
 */
package com.alibaba.csp.pts.plugin.common.mongo;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.csp.pts.config.manager.RouteConfigManager;
import com.alibaba.csp.pts.model.config.route.BaseDataCheckRule;
import com.alibaba.csp.pts.model.exception.PtsBlockException;
import com.alibaba.csp.pts.plugin.common.mongo.parser.QueryCommandParser;
import com.alibaba.csp.pts.plugin.common.mongo.parser.UpdateCommandParser;
import com.alibaba.csp.pts.tracer.TestBagEnum;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.EmptyTracingHandler;
import com.mongodb.MongoNamespace;
import com.taobao.csp.third.com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.List;

import org.bson.BsonDocument;
import org.junit.jupiter.api.Test;

import pts.shade.com.alipay.common.tracer.core.holder.SofaTraceContextHolder;

/**
 * Watched fields of a collection, plain, nested or under $in/$nin/$ne, must hold test data exactly
 * when the traffic is a load test; the legacy Connection methods are labelled with their namespace.
 */
class MongoSecurityCheckerTest {

    /**
     * Wraps one parsed filter in a list and checks it against collection user.
     */
    private static void check(String json, List<BaseDataCheckRule> rules) {
        MongoSecurityChecker.check(Collections.singletonList(BsonDocument.parse(json)), "user", rules);
    }

    @Test
    void watchedValuesMustBeTestDataExactlyWhenTheTrafficIs() {
        // Watches user.uid and the nested user.buyer.id in database crm with offset 1000; in these
        // cases 5 and 6 pass as production data while 1000 and 1500 count as test data.
        RouteConfigManager.prepare(JSON.parseObject(("{'mongodb': [{'database': 'crm', 'checkRules': [{'checkMethod': 1,"
            + " 'offsets': [{'collection': 'user', 'field': 'uid', 'offset': 1000},"
            + " {'collection': 'user', 'field': 'buyer.id', 'offset': 1000}]}]}]}").replace('\'', '"'))).run();
        List<BaseDataCheckRule> rules = RouteConfigManager.getMongoConfigHolder().getCheckRules("crm");
        // Field other is not watched, so 5000 is ignored; the string '6' is judged by its number.
        assertDoesNotThrow(() -> check("{uid: 5, buyer: {id: '6'}, other: 5000}", rules));
        // A twenty-digit string, beyond the long range, is not blocked for normal traffic.
        assertDoesNotThrow(() -> check("{uid: '12345678901234567890'}", rules));
        // The same value on collection order is not watched, so no check applies.
        assertDoesNotThrow(() -> MongoSecurityChecker.check(BsonDocument.parse("{uid: 1000}"), "order", rules));
        // One test value inside $in is enough to block normal traffic.
        assertThrows(PtsBlockException.class, () -> check("{uid: {$in: [5, 1000]}}", rules));
        // Extended JSON $numberLong is read as the long 1500 under the nested field.
        assertThrows(PtsBlockException.class, () -> check("{buyer: {id: {$numberLong: '1500'}}}", rules));
        TracerFactory.getServerTracer().serverReceived(TracerFactory.getServerTracer().extractFromHeaders(
            Collections.singletonMap("X-PTS-Test", TestBagEnum.REDIRECT.getValue())), EmptyTracingHandler.getInstance());
        try {
            // Under load test every $nin value must be test data, and both 1000 and 1001 are.
            assertDoesNotThrow(() -> check("{uid: {$nin: [1000, 1001]}, buyer: {id: '1500'}}", rules));
            // $ne still compares a watched value: 5 is production data and is blocked.
            assertThrows(PtsBlockException.class, () -> check("{uid: {$ne: 5}}", rules));
            assertThrows(PtsBlockException.class, () -> check("{buyer: {id: '7'}}", rules));
        } finally {
            SofaTraceContextHolder.getSofaTraceContext().clear();
        }
    }

    @Test
    void legacyQueryIsLabelledFind() {
        Object[] args = {new MongoNamespace("crm", "user"), BsonDocument.parse("{uid: 1}")};
        // The legacy query method is labelled find, followed by database.collection taken from the
        // MongoNamespace first argument.
        assertEquals("find crm.user", QueryCommandParser.INSTANCE.getRpcApi(null, "query", args));
        assertEquals("update crm.user", UpdateCommandParser.INSTANCE.getRpcApi(null, "update", args));
        assertEquals("crm", QueryCommandParser.INSTANCE.getDatabase(null, "query", args));
    }
}
