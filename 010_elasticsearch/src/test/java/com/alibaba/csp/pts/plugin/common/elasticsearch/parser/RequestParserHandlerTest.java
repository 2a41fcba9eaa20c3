/*
 * Loads Elasticsearch route rules through RouteConfigManager.prepare(...).run(). It then hands
 * each request to the parser that RequestParserHandler picks for its type, either to rename its
 * indices with the route rule or to collect field values for EsSecurityChecker. The last test
 * loads data-check rules and sets the load-test marker only inside a try whose finally clears it.
 */
package com.alibaba.csp.pts.plugin.common.elasticsearch.parser;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.csp.pts.config.manager.RouteConfigManager;
import com.alibaba.csp.pts.model.config.route.BaseDataCheckRule;
import com.alibaba.csp.pts.model.exception.PtsBlockException;
import com.alibaba.csp.pts.plugin.common.elasticsearch.EsSecurityChecker;
import com.alibaba.csp.pts.tracer.TestBagEnum;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.EmptyTracingHandler;
import com.taobao.csp.third.com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.List;

import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.client.indices.GetIndexRequest;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pts.shade.com.alipay.common.tracer.core.holder.SofaTraceContextHolder;

/**
 * Index names of each request kind go to the shadow index; excluded indices keep their name. Field
 * values must be test data exactly when the traffic is a load test.
 */
class RequestParserHandlerTest {

    /**
     * Read once in config and held here, so renaming keeps using the pt_%s format with dict
     * excluded.
     */
    private static Object rule;

    @BeforeAll
    static void config() {
        // indexFormat pt_%s turns orders into pt_orders; dict is listed as excluded.
        RouteConfigManager.prepare(JSON.parseObject("{\"elasticsearch\": {\"routeRule\": "
            + "{\"indexFormat\": \"pt_%s\", \"excludeIndexes\": [\"dict\"]}}}")).run();
        rule = RouteConfigManager.getEsConfigHolder().getRouteRule();
    }

    @SuppressWarnings("unchecked")
    private static <T> T rename(T request) {
        // The request is changed in place and returned so the assertions can chain on it.
        RequestParserHandler.getRequestParser(request).replaceIndexNames(rule, request);
        return request;
    }

    @Test
    void everyBulkItemAfterAnExcludedOneIsRenamedToo() {
        // The excluded dict in the middle does not stop renaming: users after it still becomes
        // pt_users.
        BulkRequest bulk = rename(new BulkRequest().add(new IndexRequest("orders", "_doc", "1").source("id", 1))
            .add(new DeleteRequest("dict", "_doc", "2")).add(new UpdateRequest("users", "_doc", "3").doc("a", 1)));
        assertEquals("pt_orders", bulk.requests().get(0).index());
        assertEquals("dict", bulk.requests().get(1).index());
        assertEquals("pt_users", bulk.requests().get(2).index());
    }

    @Test
    void singleDocumentRequestsSetTheIndexDeclaredOnTheirSuperclass() {
        assertEquals("pt_orders", rename(new IndexRequest("orders", "_doc", "1")).index());
        assertEquals("pt_orders", rename(new UpdateRequest("orders", "_doc", "1")).index());
        assertEquals("dict", rename(new IndexRequest("dict", "_doc", "1")).index());
    }

    @Test
    void multiIndexRequestsKeepExcludedIndices() {
        // In a multi-index request only the excluded entry keeps its name, and it stays in its
        // original position.
        assertArrayEquals(new String[] {"pt_orders", "dict"}, rename(new SearchRequest("orders", "dict")).indices());
        assertArrayEquals(new String[] {"dict"}, rename(new DeleteIndexRequest("dict")).indices());
        assertArrayEquals(new String[] {"pt_a", "pt_b"}, rename(new GetIndexRequest("a", "b")).indices());
    }

    /** Checks the fields of the request as the Elasticsearch router does. */
    @SuppressWarnings("unchecked")
    private static void check(Object request, List<BaseDataCheckRule> rules) {
        EsSecurityChecker.check(RequestParserHandler.getRequestParser(request).getFieldValues(request), rules);
    }

    @Test
    void fieldValuesMustBeTestDataExactlyWhenTheTrafficIs() {
        // checkMethod 1 with offset 1000 for the uid field of orders; code has no rule.
        RouteConfigManager.prepare(JSON.parseObject("{\"elasticsearch\": {\"dataCheckRules\": "
            + "[{\"checkMethod\": 1, \"offsets\": {\"orders.uid\": 1000}}]}}")).run();
        List<BaseDataCheckRule> rules = RouteConfigManager.getEsConfigHolder().getDatabase().getDataCheckRules();
        // Normal traffic: uid 5 is normal data and code 5000 is not checked, so there is no block.
        assertDoesNotThrow(() -> check(new IndexRequest("orders", "_doc", "1").source("uid", 5, "code", 5000), rules));
        // uid 1000 reaches the offset, so it is test data that normal traffic may not write.
        assertThrows(PtsBlockException.class, () -> check(new IndexRequest("orders", "_doc", "1").source("uid", 1000), rules));
        TracerFactory.getServerTracer().serverReceived(TracerFactory.getServerTracer().extractFromHeaders(
            Collections.singletonMap("X-PTS-Test", TestBagEnum.REDIRECT.getValue())), EmptyTracingHandler.getInstance());
        try {
            // Under the marker a numeric string counts: "1500" is at least 1000.
            assertDoesNotThrow(() -> check(new UpdateRequest("orders", "_doc", "1").doc("uid", "1500"), rules));
            assertThrows(PtsBlockException.class, () -> check(new UpdateRequest("orders", "_doc", "1").doc("uid", 7), rules));
            // One normal uid in a bulk, 7 beside 1500, blocks the whole request.
            assertThrows(PtsBlockException.class, () -> check(new BulkRequest().add(new IndexRequest("orders", "_doc", "1")
                .source("uid", 7)).add(new IndexRequest("orders", "_doc", "2").source("uid", 1500)), rules));
        } finally {
            // Cleared even on failure so the marker does not stay on the test thread.
            SofaTraceContextHolder.getSofaTraceContext().clear();
        }
    }
}
