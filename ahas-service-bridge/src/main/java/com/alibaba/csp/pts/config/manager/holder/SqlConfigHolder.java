package com.alibaba.csp.pts.config.manager.holder;

import com.alibaba.csp.pts.model.config.route.BaseDataCheckRule;
import com.alibaba.csp.pts.model.config.route.BaseDataRouteRule;
import com.alibaba.csp.pts.model.config.route.sql.check.SqlColumnOffsetCheckRule;
import com.alibaba.csp.pts.model.config.route.sql.enums.SqlDataRouteMethodEnum;
import com.alibaba.csp.pts.model.config.route.sql.route.SqlDatabaseRouteRule;
import com.alibaba.csp.pts.model.config.route.sql.route.SqlInstanceRouteRule;
import com.alibaba.csp.pts.model.config.route.sql.route.SqlTableRouteRule;
import com.taobao.csp.third.com.alibaba.fastjson.JSONArray;
import com.taobao.csp.third.com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Route and check rules of one SQL database type, looked up by database name. Each entry of the
 * configuration list is {@code {"database": name, "routeRule": {...}, "checkRules": [...]}}; the
 * routeRule's routeMethod (1 table, 2 database, 3 instance) selects its class.
 */
public abstract class SqlConfigHolder {

    private final Map<String, BaseDataRouteRule> routeRules = new HashMap<String, BaseDataRouteRule>();
    private final Map<String, List<BaseDataCheckRule>> checkRules = new HashMap<String, List<BaseDataCheckRule>>();

    protected SqlConfigHolder(JSONArray databases) {
        if (databases == null) {
            return;
        }
        for (int i = 0; i < databases.size(); i++) {
            JSONObject entry = databases.getJSONObject(i);
            String database = Rules.trim(entry.getString("database"));
            if (database == null) {
                continue;
            }
            BaseDataRouteRule routeRule = toRouteRule(entry.getJSONObject("routeRule"));
            if (routeRule != null) {
                routeRules.put(database, routeRule);
            }
            checkRules.put(database, Rules.<BaseDataCheckRule>read(entry.getJSONArray("checkRules"),
                SqlColumnOffsetCheckRule.class));
        }
    }

    private static BaseDataRouteRule toRouteRule(JSONObject json) {
        if (json == null || json.getInteger("routeMethod") == null) {
            return null;
        }
        int routeMethod = json.getIntValue("routeMethod");
        if (routeMethod == SqlDataRouteMethodEnum.TableRoute.getValue()) {
            return json.toJavaObject(SqlTableRouteRule.class);
        } else if (routeMethod == SqlDataRouteMethodEnum.DatabaseRoute.getValue()) {
            return json.toJavaObject(SqlDatabaseRouteRule.class);
        } else if (routeMethod == SqlDataRouteMethodEnum.InstanceRoute.getValue()) {
            return json.toJavaObject(SqlInstanceRouteRule.class);
        }
        return null;
    }

    /**
     * @return the route rule of the database, null when none
     */
    public BaseDataRouteRule getRouteRule(String dbName) {
        return dbName == null ? null : routeRules.get(dbName);
    }

    /**
     * @return the route method of the database's rule (SqlDataRouteMethodEnum value), -1 when none
     */
    public int getRouteMethod(String dbName) {
        BaseDataRouteRule rule = getRouteRule(dbName);
        return rule == null ? -1 : rule.getRouteMethod();
    }

    /**
     * @return the check rules of the database, empty when none
     */
    public List<BaseDataCheckRule> getCheckRules(String dbName) {
        List<BaseDataCheckRule> rules = dbName == null ? null : checkRules.get(dbName);
        return rules == null ? Collections.<BaseDataCheckRule>emptyList() : rules;
    }
}
