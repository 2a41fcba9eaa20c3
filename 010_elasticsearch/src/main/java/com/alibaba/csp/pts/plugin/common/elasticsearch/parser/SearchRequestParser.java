/*
 * Routes search requests by replacing every searched index with its shadow name. getFieldValues
 * returns an empty map, so searches bypass the offset check. handleFieldValuesByBool collects
 * term-query values under upper-cased index.field keys, one key per searched index.
 */
package com.alibaba.csp.pts.plugin.common.elasticsearch.parser;

import com.alibaba.csp.pts.model.config.route.elasticsearch.route.EsDatabaseRouteRule;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.TermQueryBuilder;

/**
 * 查询请求SearchRequest解析
 */
public class SearchRequestParser implements RequestParser {

    public static final SearchRequestParser INSTANCE = new SearchRequestParser();

    @Override
    public String getRequestName() {
        return "searchRequest";
    }

    public void replaceIndexNames(Object routeRule, Object request) {
        // The request must be a SearchRequest, and a null or empty indices array is left as it is.
        String[] indices = ((SearchRequest) request).indices();
        String[] shadowedIndexes = RequestParserHandler.getShadowedIndexes(
            (EsDatabaseRouteRule) routeRule, indices);
        if (shadowedIndexes == null || shadowedIndexes.length == 0) {
            return;
        }
        ((SearchRequest) request).indices(shadowedIndexes);
    }

    @Override
    public Map<String, Object> getFieldValues(Object request) {

        return Collections.emptyMap();

    }

    private void handleFieldValuesByBool(String[] indices, Map<String, Object> fieldValues,
                                         List<QueryBuilder> queryBuilders) {
        for (QueryBuilder builder : queryBuilders) {
            // Only term queries are read; other query builders, including nested bool clauses, are
            // ignored.
            if (builder instanceof TermQueryBuilder) {
                String fieldName = ((TermQueryBuilder)builder).fieldName();
                Object value = ((TermQueryBuilder)builder).value();

                for (String index : indices) {
                    // The same value is recorded for each index; for example, a term userId=5 over
                    // orders and users gives ORDERS.USERID and USERS.USERID.
                    fieldValues.put((index + "." + fieldName).toUpperCase(), value);
                }
            }
        }
    }

}
