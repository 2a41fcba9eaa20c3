/*
 * Builds two maps keyed by trimmed database name from the MongoDB list of the route part. One map
 * holds the route rule, parsed as MongoDatabaseRouteRule. The other holds a list of check rules,
 * each parsed as MongoFieldOffsetCheckRule. Entries without a database name are skipped, and
 * lookups return null or an empty list instead of failing.
 */
package com.alibaba.csp.pts.config.manager.holder;

import com.alibaba.csp.pts.model.config.route.BaseDataCheckRule;
import com.alibaba.csp.pts.model.config.route.mongodb.check.MongoFieldOffsetCheckRule;
import com.alibaba.csp.pts.model.config.route.mongodb.route.MongoDatabaseRouteRule;
import com.taobao.csp.third.com.alibaba.fastjson.JSONArray;
import com.taobao.csp.third.com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * MongoDB route and check rules by database name; entries are
 * {@code {"database": name, "routeRule": {...}, "checkRules": [...]}}.
 */
public class MongoConfigHolder {

    private final Map<String, Object> routeRules = new HashMap<String, Object>();
    private final Map<String, List<BaseDataCheckRule>> checkRules = new HashMap<String, List<BaseDataCheckRule>>();

    public MongoConfigHolder(JSONArray databases) {
        // A null list leaves both maps empty.
        if (databases == null) {
            return;
        }
        for (int i = 0; i < databases.size(); i++) {
            JSONObject json = databases.getJSONObject(i);
            String database = Rules.trim(json.getString("database"));
            if (database == null) {
                continue;
            }
            JSONObject routeRule = json.getJSONObject("routeRule");
            // An entry without routeRule leaves a rule from an earlier entry with the same name in
            // place, while its check rules always replace the earlier ones, even with an empty
            // list.
            if (routeRule != null) {
                routeRules.put(database, routeRule.toJavaObject(MongoDatabaseRouteRule.class));
            }
            checkRules.put(database, Rules.<BaseDataCheckRule>read(json.getJSONArray("checkRules"),
                MongoFieldOffsetCheckRule.class));
        }
    }

    /**
     * @return the route rule of the database if it is of the given type, null otherwise
     */
    public <T> T getRouteRule(String database, Class<T> type) {
        Object rule = database == null ? null : routeRules.get(database);
        // isInstance is false for null, so a missing rule and a rule of another class both give
        // null.
        return type.isInstance(rule) ? type.cast(rule) : null;
    }

    /**
     * @return the check rules of the database, empty when none
     */
    public List<BaseDataCheckRule> getCheckRules(String database) {
        List<BaseDataCheckRule> rules = database == null ? null : checkRules.get(database);
        return rules == null ? Collections.<BaseDataCheckRule>emptyList() : rules;
    }
}
