/*
 * Holds the Elasticsearch route rule and check rules bound from JSON. The check-rule setter takes
 * the concrete EsFieldOffsetCheckRule type, which tells fastjson what to build, while the getter
 * returns the rules as a list of the common BaseDataCheckRule type.
 */
package com.alibaba.csp.pts.model.config.route.elasticsearch;

import com.alibaba.csp.pts.model.config.route.BaseDataCheckRule;
import com.alibaba.csp.pts.model.config.route.elasticsearch.check.EsFieldOffsetCheckRule;
import com.alibaba.csp.pts.model.config.route.elasticsearch.route.EsDatabaseRouteRule;

import java.util.ArrayList;
import java.util.List;

/**
 * The Elasticsearch settings: route rule and data-check rules.
 */
public class ElasticsearchDatabase {

    private EsDatabaseRouteRule routeRule;

    public EsDatabaseRouteRule getRouteRule() {
        return routeRule;
    }

    public void setRouteRule(EsDatabaseRouteRule routeRule) {
        this.routeRule = routeRule;
    }

    private List<BaseDataCheckRule> dataCheckRules = new ArrayList<BaseDataCheckRule>();

    public List<BaseDataCheckRule> getDataCheckRules() {
        return dataCheckRules;
    }

    /**
     * Elasticsearch has one check method, so the rules are read as EsFieldOffsetCheckRule.
     */
    public void setDataCheckRules(List<EsFieldOffsetCheckRule> dataCheckRules) {
        // Copying into a new list widens the element type and keeps the field non-null, so callers
        // can iterate it without a null check.
        this.dataCheckRules = dataCheckRules == null
                ? new ArrayList<BaseDataCheckRule>() : new ArrayList<BaseDataCheckRule>(dataCheckRules);
    }
}
