/*
 * Routes refresh requests by replacing every target index with its shadow name. It yields no field
 * values, so refreshes bypass offset checks.
 */
package com.alibaba.csp.pts.plugin.common.elasticsearch.parser;

import com.alibaba.csp.pts.model.config.route.elasticsearch.route.EsDatabaseRouteRule;

import java.util.Collections;
import java.util.Map;

import org.elasticsearch.action.admin.indices.refresh.RefreshRequest;

/**
 * 刷新索引请求RefreshRequest解析
 */
public class RefreshRequestParser implements RequestParser {

    public static final RefreshRequestParser INSTANCE = new RefreshRequestParser();

    @Override
    public String getRequestName() {
        return "refreshRequest";
    }

    public void replaceIndexNames(Object routeRule, Object request) {
        // The request must be a RefreshRequest. A null or empty indices array leaves it untouched,
        // because getShadowedIndexes hands such an array back as is.
        String[] indices = ((RefreshRequest) request).indices();
        String[] shadowedIndexes = RequestParserHandler.getShadowedIndexes(
            (EsDatabaseRouteRule) routeRule, indices);
        if (shadowedIndexes == null || shadowedIndexes.length == 0) {
            return;
        }
        ((RefreshRequest) request).indices(shadowedIndexes);
    }

    @Override
    public Map<String, Object> getFieldValues(Object request) {
        return Collections.emptyMap();
    }

}
