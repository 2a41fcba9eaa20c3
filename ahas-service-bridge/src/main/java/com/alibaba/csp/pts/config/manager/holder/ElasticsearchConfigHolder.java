package com.alibaba.csp.pts.config.manager.holder;

import com.alibaba.csp.pts.model.config.route.elasticsearch.ElasticsearchDatabase;
import com.taobao.csp.third.com.alibaba.fastjson.JSONObject;

/**
 * Elasticsearch route and check rules of the application (one cluster):
 * {@code {"routeRule": {...}, "dataCheckRules": [...]}}.
 */
public class ElasticsearchConfigHolder {

    private final ElasticsearchDatabase database;

    public ElasticsearchConfigHolder(JSONObject elasticsearch) {
        this.database = elasticsearch == null ? null : elasticsearch.toJavaObject(ElasticsearchDatabase.class);
    }

    /**
     * @return the index route rule (an EsDatabaseRouteRule), null when none
     */
    public Object getRouteRule() {
        return database == null ? null : database.getRouteRule();
    }

    /**
     * @return the configured cluster, null when none
     */
    public ElasticsearchDatabase getDatabase() {
        return database;
    }
}
