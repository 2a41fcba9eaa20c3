package com.alibaba.csp.pts.config.manager.holder;

import com.alibaba.csp.pts.model.config.route.BaseDataCheckRule;
import com.alibaba.csp.pts.model.config.route.redis.check.RedisRegexOffsetDataCheckRule;
import com.alibaba.csp.pts.model.config.route.redis.route.RedisKeyRouteRule;
import com.taobao.csp.third.com.alibaba.fastjson.JSONArray;
import com.taobao.csp.third.com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Redis route and check rules by endpoint URI {@code redis://host:port[,host:port...]/db}. A "*" as
 * host part (in the rule or in the looked-up URI) matches any host of the same db; an exact URI wins
 * over a wildcard one.
 */
public class RedisConfigHolder {

    private final List<Entry> entries = new ArrayList<Entry>();

    public RedisConfigHolder(JSONArray endpoints) {
        if (endpoints == null) {
            return;
        }
        for (int i = 0; i < endpoints.size(); i++) {
            JSONObject json = endpoints.getJSONObject(i);
            String uri = Rules.trim(json.getString("uri"));
            if (uri == null) {
                continue;
            }
            JSONObject routeRule = json.getJSONObject("routeRule");
            entries.add(new Entry(uri, routeRule == null ? null : routeRule.toJavaObject(RedisKeyRouteRule.class),
                Rules.<BaseDataCheckRule>read(json.getJSONArray("checkRules"), RedisRegexOffsetDataCheckRule.class)));
        }
    }

    /**
     * @return the route rule of the endpoint if it is of the given type, null otherwise
     */
    public <T> T getRouteRule(String uri, Class<T> type) {
        Entry entry = find(uri);
        return entry != null && type.isInstance(entry.routeRule) ? type.cast(entry.routeRule) : null;
    }

    /**
     * @return the check rules of the endpoint, empty when none
     */
    public List<BaseDataCheckRule> getCheckRules(String uri) {
        Entry entry = find(uri);
        return entry == null ? Collections.<BaseDataCheckRule>emptyList() : entry.checkRules;
    }

    private Entry find(String uri) {
        if (uri == null) {
            return null;
        }
        for (Entry entry : entries) {
            if (entry.uri.equals(uri)) {
                return entry;
            }
        }
        for (Entry entry : entries) {
            if (matches(entry.uri, uri)) {
                return entry;
            }
        }
        return null;
    }

    private static boolean matches(String ruleUri, String uri) {
        int ruleDb = ruleUri.lastIndexOf('/');
        int db = uri.lastIndexOf('/');
        if (ruleDb < 0 || db < 0 || !ruleUri.substring(ruleDb).equals(uri.substring(db))) {
            return false;
        }
        return ruleUri.substring(0, ruleDb).endsWith("/*") || uri.substring(0, db).endsWith("/*");
    }

    private static final class Entry {
        private final String uri;
        private final Object routeRule;
        private final List<BaseDataCheckRule> checkRules;

        private Entry(String uri, Object routeRule, List<BaseDataCheckRule> checkRules) {
            this.uri = uri;
            this.routeRule = routeRule;
            this.checkRules = checkRules;
        }
    }
}
