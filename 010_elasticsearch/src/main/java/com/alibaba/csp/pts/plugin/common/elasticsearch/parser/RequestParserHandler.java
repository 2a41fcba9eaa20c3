/*
 * Central helpers for the request parsers. getRequestParser picks the singleton parser for a
 * request type, and getShadowedIndexes maps index names to shadow names under a route rule. The
 * getFieldValuesBy helpers flatten document sources into maps keyed by upper-cased index.field,
 * which EsSecurityChecker compares against its offset rules.
 */
package com.alibaba.csp.pts.plugin.common.elasticsearch.parser;

import com.alibaba.csp.pts.config.manager.RouteConfigManager;
import com.alibaba.csp.pts.config.manager.holder.ElasticsearchConfigHolder;
import com.alibaba.csp.pts.model.config.route.elasticsearch.route.EsDatabaseRouteRule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.admin.indices.refresh.RefreshRequest;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.get.GetRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.client.indices.CreateIndexRequest;
import org.elasticsearch.client.indices.GetIndexRequest;

/**
 * ES请求参数解析处理
 */
public class RequestParserHandler {

    /**
     * Types are matched in order with instanceof. IndexRequest and CreateIndexRequest share one
     * parser, as do DeleteRequest and DeleteIndexRequest. Any other request yields null, which
     * callers must handle.
     */
    public static <T> RequestParser getRequestParser(T request) {
        if (request instanceof IndexRequest) {
            return IndexRequestParser.INSTANCE;
        } else if (request instanceof CreateIndexRequest) {
            return IndexRequestParser.INSTANCE;
        } else if (request instanceof UpdateRequest) {
            return UpdateRequestParser.INSTANCE;
        } else if (request instanceof DeleteRequest) {
            return DeleteRequestParser.INSTANCE;
        } else if (request instanceof DeleteIndexRequest) {
            return DeleteRequestParser.INSTANCE;
        } else if (request instanceof GetIndexRequest) {
            return GetIndexRequestParser.INSTANCE;
        } else if (request instanceof SearchRequest) {
            return SearchRequestParser.INSTANCE;
        } else if (request instanceof BulkRequest) {
            return BulkRequestParser.INSTANCE;
        } else if (request instanceof RefreshRequest) {
            return RefreshRequestParser.INSTANCE;
        } else if (request instanceof GetRequest) {
            return GetRequestParser.INSTANCE;
        }
        return null;
    }

    public static String[] getShadowedIndexes(EsDatabaseRouteRule routeRule, String[] indexes) {
        if (indexes == null || indexes.length == 0) {
            return indexes;
        }
        ElasticsearchConfigHolder configHolder = RouteConfigManager.getEsConfigHolder();
        // Rewriting happens only while the global Elasticsearch config holder has a route rule;
        // otherwise the names pass through unchanged. The routeRule argument supplies only the
        // format and the exclusions.
        if (configHolder.getRouteRule() == null) {
            return indexes;
        }

        String indexFormat = routeRule.getIndexFormat();
        Set<String> excludeIndexes = routeRule.getExcludeIndexes();

        List<String> shadowedIndexes = new ArrayList<String>();

        for (String index : indexes) {
            // Exclusion is tested against the exact, lower-case and upper-case forms. A set entry
            // written wholly in one case therefore matches any casing of the same name, while
            // mixed-case entries match only exactly.
            if (excludeIndexes.contains(index) || excludeIndexes.contains(index.toLowerCase())
                || excludeIndexes.contains(index.toUpperCase())) {
                shadowedIndexes.add(index);
                continue;
            }

            // The index fills the format's placeholder; with the format "%s_pt", orders becomes
            // orders_pt.
            shadowedIndexes.add(String.format(indexFormat, index));
        }

        // Excluded indexes keep their name, so positions line up with the input.
        return shadowedIndexes.toArray(new String[shadowedIndexes.size()]);
    }

    public static Map<String, Object> getFieldValuesByDeleteRequest(DeleteRequest request) {
        Map<String, Object> fieldValues = new HashMap<String, Object>();
        String id = request.id();
        String index = request.index();
        // Only the document id is checked for deletes; index orders and id 1000005 give ORDERS.ID
        // -> "1000005".
        fieldValues.put((index + ".id").toUpperCase(), id);

        return fieldValues;
    }

    public static Map<String, Object> getFieldValuesByIndexRequest(IndexRequest request) {
        Map<String, Object> fieldValues = new HashMap<String, Object>();
        Map<String, Object> sourceAsMap = request.sourceAsMap();
        String index = request.index();

        for (Map.Entry<String, Object> entry : sourceAsMap.entrySet()) {
            // Only top-level source keys become entries. A nested object stays a single Map value,
            // which EsSecurityChecker neither parses nor checks. For example, field userId in
            // index orders becomes ORDERS.USERID.
            fieldValues.put((index + "." + entry.getKey()).toUpperCase(), entry.getValue());
        }
        return fieldValues;
    }

    public static Map<String, Object> getFieldValuesByUpdateRequest(UpdateRequest request) {
        // 脚本更新等请求没有doc
        if (request.doc() == null) {
            return Collections.emptyMap();
        }
        Map<String, Object> sourceAsMap = request.doc().sourceAsMap();
        // Partial-update documents contribute their fields the same way an indexed source does,
        // and an empty doc gives an empty map.
        if (sourceAsMap != null && !sourceAsMap.isEmpty()) {
            Map<String, Object> fieldValues = new HashMap<String, Object>(sourceAsMap.size());
            String index = request.index();
            for (Map.Entry<String, Object> entry : sourceAsMap.entrySet()) {
                fieldValues.put((index + "." + entry.getKey()).toUpperCase(), entry.getValue());
            }
            return fieldValues;
        }
        return Collections.emptyMap();
    }

}
