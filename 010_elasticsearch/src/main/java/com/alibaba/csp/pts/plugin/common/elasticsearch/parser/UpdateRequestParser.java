/*
 * Routes update requests by writing the first shadow name into the request's field named index by
 * reflection. Field values come from the partial-update doc through RequestParserHandler, and
 * script updates without a doc produce no values.
 */
package com.alibaba.csp.pts.plugin.common.elasticsearch.parser;

import com.alibaba.csp.pts.model.config.route.elasticsearch.route.EsDatabaseRouteRule;
import com.alibaba.csp.pts.util.reflect.ReflectUtil;

import java.util.Collections;
import java.util.Map;

import org.elasticsearch.action.update.UpdateRequest;

/**
 * 更新文档请求UpdateRequest解析
 */
public class UpdateRequestParser implements RequestParser {

    public static final UpdateRequestParser INSTANCE = new UpdateRequestParser();

    @Override
    public String getRequestName() {
        return "updateRequest";
    }

    public void replaceIndexNames(Object routeRule, Object request) {
        // The request must be an UpdateRequest, because other types fail this cast with
        // ClassCastException.
        String index = ((UpdateRequest) request).index();
        String[] shadowedIndexes = RequestParserHandler.getShadowedIndexes(
            (EsDatabaseRouteRule) routeRule, new String[] {index});
        if (shadowedIndexes == null || shadowedIndexes.length == 0) {
            return;
        }
        // Because the field is set directly, its name must match the declaration in UpdateRequest.
        ReflectUtil.setFieldValueQuietly(request, "index", shadowedIndexes[0]);
    }

    @Override
    public Map<String, Object> getFieldValues(Object request) {
        if (request instanceof UpdateRequest) {
            return RequestParserHandler.getFieldValuesByUpdateRequest((UpdateRequest)request);
        }
        return Collections.emptyMap();
    }

}
