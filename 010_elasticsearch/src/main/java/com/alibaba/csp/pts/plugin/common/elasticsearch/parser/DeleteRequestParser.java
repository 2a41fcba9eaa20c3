/*
 * Routes delete traffic through RequestParserHandler.getShadowedIndexes. A DeleteIndexRequest has
 * its whole indices array replaced, and a DeleteRequest has its single index replaced. Only a
 * DeleteRequest yields field values, its document id keyed as INDEX.ID, so deleting an index is
 * never offset-checked.
 */
package com.alibaba.csp.pts.plugin.common.elasticsearch.parser;

import com.alibaba.csp.pts.model.config.route.elasticsearch.route.EsDatabaseRouteRule;

import java.util.Collections;
import java.util.Map;

import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.delete.DeleteRequest;

/**
 * 删除文档请求DeleteRequest解析
 */
public class DeleteRequestParser implements RequestParser {

    public static final DeleteRequestParser INSTANCE = new DeleteRequestParser();

    @Override
    public String getRequestName() {
        return "deleteRequest";
    }

    public void replaceIndexNames(Object routeRule, Object request) {
        if (request instanceof DeleteIndexRequest) {
            String[] indices = ((DeleteIndexRequest) request).indices();
            String[] shadowedIndexes = RequestParserHandler.getShadowedIndexes(
                (EsDatabaseRouteRule) routeRule, indices);
            // Only null is skipped here. An empty array comes back as the same empty array and is
            // written back unchanged.
            if (shadowedIndexes == null) {
                return;
            }
            ((DeleteIndexRequest) request).indices(shadowedIndexes);
        } else if (request instanceof DeleteRequest) {
            String index = ((DeleteRequest) request).index();
            String[] shadowedIndexes = RequestParserHandler.getShadowedIndexes(
                (EsDatabaseRouteRule) routeRule, new String[] {index});
            // The single index is wrapped in an array, and the first shadow name is taken because
            // the result keeps input positions.
            if (shadowedIndexes == null || shadowedIndexes.length == 0) {
                return;
            }
            ((DeleteRequest) request).index(shadowedIndexes[0]);
        }
    }

    @Override
    public Map<String, Object> getFieldValues(Object request) {
        if (request instanceof DeleteRequest) {
            return RequestParserHandler.getFieldValuesByDeleteRequest((DeleteRequest)request);
        }
        return Collections.emptyMap();
    }

}
