/*
 * Routes get-by-id requests by replacing their single index with the first shadow name. No field
 * values are extracted, so reads by id are never offset-checked.
 */
package com.alibaba.csp.pts.plugin.common.elasticsearch.parser;

import com.alibaba.csp.pts.model.config.route.elasticsearch.route.EsDatabaseRouteRule;

import java.util.Collections;
import java.util.Map;

import org.elasticsearch.action.get.GetRequest;

/**
 * 通过id获取文档请求GetRequest解析
 */
public class GetRequestParser implements RequestParser {

    public static final GetRequestParser INSTANCE = new GetRequestParser();

    @Override
    public String getRequestName() {
        return "getRequest";
    }

    public void replaceIndexNames(Object routeRule, Object request) {
        // The request must be a GetRequest, because other types fail the cast with
        // ClassCastException.
        String index = ((GetRequest) request).index();
        String[] shadowedIndexes = RequestParserHandler.getShadowedIndexes(
            (EsDatabaseRouteRule) routeRule, new String[] {index});
        if (shadowedIndexes == null || shadowedIndexes.length == 0) {
            return;
        }
        ((GetRequest) request).index(shadowedIndexes[0]);
    }

    @Override
    public Map<String, Object> getFieldValues(Object request) {
        return Collections.emptyMap();
    }

}
