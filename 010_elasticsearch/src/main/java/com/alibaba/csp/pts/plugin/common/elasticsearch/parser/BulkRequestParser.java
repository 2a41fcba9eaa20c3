/*
 * Handles bulk requests by walking their sub-requests. replaceIndexNames rewrites each
 * sub-request's index on its own and keeps the first shadow name. getFieldValues extracts fields
 * from index, update and delete sub-requests through RequestParserHandler and merges them under
 * their upper-cased index.field keys for EsSecurityChecker.
 */
package com.alibaba.csp.pts.plugin.common.elasticsearch.parser;

import com.alibaba.csp.pts.model.config.route.elasticsearch.route.EsDatabaseRouteRule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.DocWriteRequest;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.update.UpdateRequest;

/**
 * 批量操作BulkRequest解析
 */
public class BulkRequestParser implements RequestParser {

    public static final BulkRequestParser INSTANCE = new BulkRequestParser();

    @Override
    public String getRequestName() {
        return "bulkRequest";
    }

    public void replaceIndexNames(Object routeRule, Object request) {
        // Requests other than BulkRequest are left as they are.
        if (request instanceof BulkRequest) {
            List<DocWriteRequest<?>> requests = ((BulkRequest) request).requests();
            for (DocWriteRequest docRequest : requests) {
                // Each sub-request may target a different index, so each is mapped separately. A
                // null or empty result leaves that sub-request unchanged.
                String[] shadowedIndexes = RequestParserHandler.getShadowedIndexes(
                    (EsDatabaseRouteRule) routeRule, new String[] {docRequest.index()});
                if (shadowedIndexes == null || shadowedIndexes.length == 0) {
                    continue;
                }
                docRequest.index(shadowedIndexes[0]);
            }
        }
    }

    @Override
    public Map<String, Object> getFieldValues(Object request) {
        // Merges the fields of all sub-requests into one map; a key that several documents produce
        // holds all their values as an array, so each one is checked.
        Map<String, Object> fieldValues = new HashMap<String, Object>();
        if (request instanceof BulkRequest) {
            Map<String, List<Object>> valuesByField = new HashMap<String, List<Object>>();
            List<DocWriteRequest<?>> requests = ((BulkRequest) request).requests();
            for (DocWriteRequest actionRequest : requests) {
                Map<String, Object> fieldValuesByParse = new HashMap<String, Object>();
                // Sub-requests of other types contribute no fields.
                if (actionRequest instanceof IndexRequest) {
                    fieldValuesByParse = RequestParserHandler.getFieldValuesByIndexRequest((IndexRequest) actionRequest);
                } else if (actionRequest instanceof UpdateRequest) {
                    fieldValuesByParse = RequestParserHandler.getFieldValuesByUpdateRequest((UpdateRequest) actionRequest);
                } else if (actionRequest instanceof DeleteRequest) {
                    fieldValuesByParse = RequestParserHandler.getFieldValuesByDeleteRequest((DeleteRequest) actionRequest);
                }

                for (Map.Entry<String, Object> field : fieldValuesByParse.entrySet()) {
                    List<Object> values = valuesByField.get(field.getKey());
                    if (values == null) {
                        // Lists are gathered first so that repeated keys are not overwritten, and
                        // a capacity of 1 fits the usual single occurrence.
                        values = new ArrayList<Object>(1);
                        valuesByField.put(field.getKey(), values);
                    }
                    values.add(field.getValue());
                }
            }
            for (Map.Entry<String, List<Object>> field : valuesByField.entrySet()) {
                List<Object> values = field.getValue();
                // A key seen once keeps its bare value, and a repeated key becomes an Object[] in
                // sub-request order. Example: two index sub-requests to orders with userId 5 and 7
                // give ORDERS.USERID -> [5, 7], which EsSecurityChecker checks element by element.
                fieldValues.put(field.getKey(), values.size() == 1 ? values.get(0) : values.toArray());
            }
        }
        return fieldValues;
    }

}
