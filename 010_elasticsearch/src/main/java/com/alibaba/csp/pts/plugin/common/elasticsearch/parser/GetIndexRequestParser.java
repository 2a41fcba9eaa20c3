/*
 * Routes index-metadata requests by shadowing every name in a GetIndexRequest. It contributes no
 * field values, so such requests skip offset checks.
 */
package com.alibaba.csp.pts.plugin.common.elasticsearch.parser;

import com.alibaba.csp.pts.model.config.route.elasticsearch.route.EsDatabaseRouteRule;
import com.alibaba.csp.pts.util.reflect.ReflectUtil;

import java.util.Collections;
import java.util.Map;

import org.elasticsearch.client.indices.GetIndexRequest;

/**
 * 获取索引信息请求GetIndexRequest解析
 */
public class GetIndexRequestParser implements RequestParser {

    public static final GetIndexRequestParser INSTANCE = new GetIndexRequestParser();

    @Override
    public String getRequestName() {
        return "getIndexRequest";
    }

    public void replaceIndexNames(Object routeRule, Object request) {
        // Callers must pass a GetIndexRequest, because any other type fails this cast with
        // ClassCastException.
        String[] indices = ((GetIndexRequest) request).indices();
        String[] shadowedIndexes = RequestParserHandler.getShadowedIndexes((EsDatabaseRouteRule) routeRule,
            indices);

        if (shadowedIndexes == null || shadowedIndexes.length == 0) {
            return;
        }
        // The indices field is written by reflection instead of a setter, so its name must match
        // the field in GetIndexRequest.
        ReflectUtil.setFieldValueQuietly(request, "indices", shadowedIndexes);
    }

    @Override
    public Map<String, Object> getFieldValues(Object request) {
        return Collections.emptyMap();
    }

}
