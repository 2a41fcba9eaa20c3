package com.alibaba.csp.pts.plugin.common.elasticsearch.parser;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.csp.pts.config.manager.RouteConfigManager;
import com.taobao.csp.third.com.alibaba.fastjson.JSON;

import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.client.indices.GetIndexRequest;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Index names of each request kind go to the shadow index; excluded indices keep their name.
 */
class RequestParserHandlerTest {

    private static Object rule;

    @BeforeAll
    static void config() {
        RouteConfigManager.prepare(JSON.parseObject("{\"elasticsearch\": {\"routeRule\": "
            + "{\"indexFormat\": \"pt_%s\", \"excludeIndexes\": [\"dict\"]}}}")).run();
        rule = RouteConfigManager.getEsConfigHolder().getRouteRule();
    }

    @SuppressWarnings("unchecked")
    private static <T> T rename(T request) {
        RequestParserHandler.getRequestParser(request).replaceIndexNames(rule, request);
        return request;
    }

    @Test
    void everyBulkItemAfterAnExcludedOneIsRenamedToo() {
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
        assertArrayEquals(new String[] {"pt_orders", "dict"}, rename(new SearchRequest("orders", "dict")).indices());
        assertArrayEquals(new String[] {"dict"}, rename(new DeleteIndexRequest("dict")).indices());
        assertArrayEquals(new String[] {"pt_a", "pt_b"}, rename(new GetIndexRequest("a", "b")).indices());
    }
}
