package com.alibaba.csp.pts.config.manager.holder;

import com.alibaba.csp.pts.model.config.route.BaseDataCheckRule;
import com.alibaba.csp.pts.model.config.route.tablestore.check.TablestoreColumnOffsetCheckRule;
import com.alibaba.csp.pts.model.config.route.tablestore.route.TablestoreTableRouteRule;
import com.taobao.csp.third.com.alibaba.fastjson.JSONObject;

import java.util.List;

/**
 * Tablestore route and check rules of the application (one instance):
 * {@code {"routeRule": {...}, "checkRules": [...]}}.
 */
public class TablestoreConfigHolder {

    private final Object routeRule;
    private final List<BaseDataCheckRule> checkRules;

    public TablestoreConfigHolder(JSONObject tablestore) {
        JSONObject json = tablestore == null ? new JSONObject() : tablestore;
        JSONObject route = json.getJSONObject("routeRule");
        this.routeRule = route == null ? null : route.toJavaObject(TablestoreTableRouteRule.class);
        this.checkRules = Rules.<BaseDataCheckRule>read(json.getJSONArray("checkRules"),
            TablestoreColumnOffsetCheckRule.class);
    }

    /**
     * @return the route rule if it is of the given type, null otherwise
     */
    public <T> T getRouteRule(Class<T> type) {
        return type.isInstance(routeRule) ? type.cast(routeRule) : null;
    }

    /**
     * @return the check rules, empty when none
     */
    public List<BaseDataCheckRule> getCheckRules() {
        return checkRules;
    }
}
