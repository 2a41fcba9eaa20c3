/*
 * Serves both document indexing and index creation. replaceIndexNames reads the target index from
 * an IndexRequest or a CreateIndexRequest and writes the first shadow name back by reflection into
 * the field named index. Field values come only from an IndexRequest's source, keyed as
 * upper-cased index.field, so creating an index is not offset-checked.
 */
package com.alibaba.csp.pts.plugin.common.elasticsearch.parser;

import com.alibaba.csp.pts.model.config.route.elasticsearch.route.EsDatabaseRouteRule;
import com.alibaba.csp.pts.util.reflect.ReflectUtil;

import java.util.Collections;
import java.util.Map;

import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.client.indices.CreateIndexRequest;

/**
 * 创建文档请求IndexRequest和创建索引请求CreateIndexRequest解析
 */
public class IndexRequestParser implements RequestParser {

    public static final IndexRequestParser INSTANCE = new IndexRequestParser();

    @Override
    public String getRequestName() {
        return "indexRequest";
    }

    public void replaceIndexNames(Object routeRule, Object request) {
        String index = null;
        if (request instanceof IndexRequest) {
            index = ((IndexRequest) request).index();
        } else if (request instanceof CreateIndexRequest) {
            index = ((CreateIndexRequest) request).index();
        }

        String[] shadowedIndexes = RequestParserHandler.getShadowedIndexes(
            (EsDatabaseRouteRule) routeRule, new String[] {index});
        if (shadowedIndexes == null || shadowedIndexes.length == 0) {
            return;
        }

        // Reflection writes the field directly, so both request classes must declare a field with
        // exactly this name.
        ReflectUtil.setFieldValueQuietly(request, "index", shadowedIndexes[0]);

    }

    @Override
    public Map<String, Object> getFieldValues(Object request) {
        if (request instanceof IndexRequest) {
            return RequestParserHandler.getFieldValuesByIndexRequest((IndexRequest)request);
        }
        return Collections.emptyMap();
    }
}
