/*
 * Tests the tablestore request parsers with one route rule and one set of data checks loaded
 * before all tests. The first test renames the tables of a batch write through replaceTableName;
 * the second runs checkData on single-row updates and a batch, first as normal traffic and then
 * inside a load-test trace, expecting PtsBlockException whenever a key or column does not match
 * the kind of traffic.
 */
package com.alibaba.csp.pts.plugin.common.tablestore.parser;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.csp.pts.config.manager.RouteConfigManager;
import com.alibaba.csp.pts.model.config.route.BaseDataCheckRule;
import com.alibaba.csp.pts.model.config.route.tablestore.route.TablestoreTableRouteRule;
import com.alibaba.csp.pts.model.exception.PtsBlockException;
import com.alibaba.csp.pts.tracer.TestBagEnum;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.EmptyTracingHandler;
import com.alicloud.openservices.tablestore.model.BatchWriteRowRequest;
import com.alicloud.openservices.tablestore.model.ColumnValue;
import com.alicloud.openservices.tablestore.model.PrimaryKey;
import com.alicloud.openservices.tablestore.model.PrimaryKeyBuilder;
import com.alicloud.openservices.tablestore.model.PrimaryKeyValue;
import com.alicloud.openservices.tablestore.model.Request;
import com.alicloud.openservices.tablestore.model.RowDeleteChange;
import com.alicloud.openservices.tablestore.model.RowPutChange;
import com.alicloud.openservices.tablestore.model.RowUpdateChange;
import com.alicloud.openservices.tablestore.model.UpdateRowRequest;
import com.taobao.csp.third.com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pts.shade.com.alipay.common.tracer.core.holder.SofaTraceContextHolder;

/**
 * Batch writes go to the shadow tables of the rule except excluded ones; keys and columns of a row
 * must hold test data exactly when the traffic is a load test, whatever other columns it has.
 */
@SuppressWarnings("unchecked")
class RequestParsersTest {

    private static TablestoreTableRouteRule rule;

    private static List<BaseDataCheckRule> checks;

    @BeforeAll
    static void config() {
        // tableFormat pt_%s names the shadow table, so orders becomes pt_orders, and dict is
        // excluded; offsets are keyed as table.column, here orders.id and orders.buyer, both 1000.
        RouteConfigManager.prepare(JSON.parseObject(("{'tablestore': {'routeRule': {'tableFormat': 'pt_%s', 'excludeTables': ['dict']},"
            + " 'checkRules': [{'checkMethod': 1, 'offsets': {'orders.id': 1000, 'orders.buyer': 1000}}]}}").replace('\'', '"'))).run();
        rule = RouteConfigManager.getTablestoreConfigHolder().getRouteRule(TablestoreTableRouteRule.class);
        checks = RouteConfigManager.getTablestoreConfigHolder().getCheckRules();
    }

    /**
     * A single-column primary key id holding a long.
     */
    private static PrimaryKey key(long id) {
        return PrimaryKeyBuilder.createPrimaryKeyBuilder().addPrimaryKeyColumn("id", PrimaryKeyValue.fromLong(id)).build();
    }

    /** An update of orders with a buyer column (a string when buyer is negative). */
    private static UpdateRowRequest update(long id, long buyer) {
        RowUpdateChange change = new RowUpdateChange("orders", key(id));
        // A negative buyer stores the string n, giving a watched column that holds no number.
        change.put("buyer", buyer < 0 ? ColumnValue.fromString("n") : ColumnValue.fromLong(buyer));
        return new UpdateRowRequest(change);
    }

    private static void check(Request request) {
        // getRequestParser picks the parser for the request's class; the same lookup serves
        // renaming in the other test.
        BaseRequestParser.getRequestParser(request).checkData(checks, request);
    }

    @Test
    void batchRowsGoToShadowTablesExceptExcludedOnes() {
        BatchWriteRowRequest batch = new BatchWriteRowRequest();
        batch.addRowChange(new RowPutChange("orders", key(1)));
        batch.addRowChange(new RowDeleteChange("dict", key(2)));
        batch.addRowChange(new RowUpdateChange("users", key(3)).put("a", ColumnValue.fromLong(1)));
        // Renames in place: the batch's map of row changes gets new keys.
        BaseRequestParser.getRequestParser(batch).replaceTableName(rule, batch);
        // The TreeSet sorts the keys so the comparison does not depend on map order; users is
        // renamed though no check names it.
        assertEquals("[dict, pt_orders, pt_users]", new TreeSet<String>(batch.getRowChange().keySet()).toString());
        // Both the map key and the row change's own table name are rewritten, while the excluded
        // dict keeps its name in both places.
        assertEquals("pt_orders", batch.getRowChange().get("pt_orders").get(0).getTableName());
        assertEquals("dict", batch.getRowChange().get("dict").get(0).getTableName());
    }

    @Test
    void keysAndColumnsMustBeTestDataExactlyWhenTheTrafficIs() {
        // Key 5 and buyer 6 are both below 1000, so normal traffic passes.
        assertDoesNotThrow(() -> check(update(5, 6)));
        assertThrows(PtsBlockException.class, () -> check(update(1500, 6)));
        // A test value in an ordinary column blocks too, not only one in the key.
        assertThrows(PtsBlockException.class, () -> check(update(5, 1500)));
        // Key 1500 alone blocks, whatever the non-numeric buyer column holds.
        assertThrows(PtsBlockException.class, () -> check(update(1500, -1)));
        TracerFactory.getServerTracer().serverReceived(TracerFactory.getServerTracer().extractFromHeaders(
            Collections.singletonMap("X-PTS-Test", TestBagEnum.REDIRECT.getValue())), EmptyTracingHandler.getInstance());
        try {
            // Under load test both values must be test data, and 1500 and 1501 are.
            assertDoesNotThrow(() -> check(update(1500, 1501)));
            // Buyer 6 is production data and blocks even though the key is test data.
            assertThrows(PtsBlockException.class, () -> check(update(1500, 6)));
            BatchWriteRowRequest batch = new BatchWriteRowRequest();
            batch.addRowChange(new RowPutChange("orders", key(1500)));
            batch.addRowChange(new RowDeleteChange("orders", key(7)));
            // One row with the production key 7 blocks the whole batch, though the other row is
            // test data.
            assertThrows(PtsBlockException.class, () -> check(batch));
        } finally {
            SofaTraceContextHolder.getSofaTraceContext().clear();
        }
    }
}
