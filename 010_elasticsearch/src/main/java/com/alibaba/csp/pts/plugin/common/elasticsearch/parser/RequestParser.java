/*
 * Contract that each Elasticsearch request parser implements: name the request, rewrite its
 * indexes to shadow names, and extract the field values to be checked.
 */
package com.alibaba.csp.pts.plugin.common.elasticsearch.parser;

import java.util.Map;

public interface RequestParser<T> {
    String UNKNOWN = "<?>";

    /**
     * 解析请求的名称
     */
    String getRequestName();

    /**
     * 替换索引值
     */
    void replaceIndexNames(T routeRule, T request);

    /**
     * 获取请求的值
     */
    Map<String, Object> getFieldValues(T request);
}
