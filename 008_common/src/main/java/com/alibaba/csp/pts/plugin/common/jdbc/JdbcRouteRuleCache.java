/*
 * Maps a JDBC URL to the route rule that decides whether load-test traffic goes to shadow tables,
 * a shadow database or a shadow instance, and caches one rule per URL string. A lookup parses the
 * URL into a database type and name, then asks the matching MySQL, Oracle or SQL Server config
 * holder for its rule. When no rule applies it stores a shared NONE placeholder, so later lookups
 * skip parsing. The single instance registers itself with RouteConfigManager when it is built, and
 * every config update swaps in an empty map, so rules are recomputed from the new config on next
 * use.
 */
package com.alibaba.csp.pts.plugin.common.jdbc;

import com.alibaba.csp.pts.config.event.ConfigUpdateEventListener;
import com.alibaba.csp.pts.config.manager.RouteConfigManager;
import com.alibaba.csp.pts.config.manager.holder.MySqlConfigHolder;
import com.alibaba.csp.pts.config.manager.holder.OracleConfigHolder;
import com.alibaba.csp.pts.config.manager.holder.SqlServerConfigHolder;
import com.alibaba.csp.pts.model.config.route.BaseDataRouteRule;
import com.alibaba.csp.pts.model.config.route.enums.DatabaseTypeEnum;
import com.alibaba.csp.pts.model.config.route.none.NoneDataRouteRule;
import com.alibaba.csp.pts.model.config.route.sql.enums.SqlDataRouteMethodEnum;
import com.alibaba.csp.pts.util.jdbc.JdbcInfo;
import com.alibaba.csp.pts.util.jdbc.JdbcUrlParser;
import com.alibaba.csp.pts.util.jdbc.JdbcUrlParserFactory;
import com.taobao.csp.third.org.apache.commons.lang3.StringUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class JdbcRouteRuleCache implements ConfigUpdateEventListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(JdbcRouteRuleCache.class);

    private static final JdbcRouteRuleCache INSTANCE = new JdbcRouteRuleCache();

    /**
     * Volatile because clear replaces the whole map rather than emptying it; a reader sees either
     * the old map or the new one.
     */
    private volatile Map<String, BaseDataRouteRule> cache = new ConcurrentHashMap<String, BaseDataRouteRule>();
    /**
     * Sentinel cached for URLs without a rule; it is compared with equals and turned into null
     * before leaving getSqlRouteRule.
     */
    private static final BaseDataRouteRule NONE = new NoneDataRouteRule();

    public static JdbcRouteRuleCache getInstance() {
        return INSTANCE;
    }

    private JdbcRouteRuleCache() {
        RouteConfigManager.getInstance().registerListener(this);
    }

    /**
     * Returns true only for a non-empty URL whose rule has the table-route method;
     * isShadowDatabaseEnabled and isShadowInstanceEnabled below follow the same steps for their
     * own method values.
     */
    public boolean isShadowTableEnabled(String jdbcUrl) {
        if (StringUtils.isEmpty(jdbcUrl)) {
            return false;
        }

        BaseDataRouteRule routeRule = getSqlRouteRule(jdbcUrl);
        if (routeRule == null || NONE.equals(routeRule)) {
            return false;
        }

        return SqlDataRouteMethodEnum.TableRoute.getValue() == routeRule.getRouteMethod();
    }

    public boolean isShadowDatabaseEnabled(String jdbcUrl) {
        if (StringUtils.isEmpty(jdbcUrl)) {
            return false;
        }

        BaseDataRouteRule routeRule = getSqlRouteRule(jdbcUrl);
        if (routeRule == null || NONE.equals(routeRule)) {
            return false;
        }

        return SqlDataRouteMethodEnum.DatabaseRoute.getValue() == routeRule.getRouteMethod();
    }

    public boolean isShadowInstanceEnabled(String jdbcUrl) {
        if (StringUtils.isEmpty(jdbcUrl)) {
            return false;
        }

        BaseDataRouteRule routeRule = getSqlRouteRule(jdbcUrl);
        if (routeRule == null || NONE.equals(routeRule)) {
            return false;
        }

        return SqlDataRouteMethodEnum.InstanceRoute.getValue() == routeRule.getRouteMethod();
    }

    public <T extends BaseDataRouteRule> T getSqlRouteRule(String jdbcUrl) {
        // The field is read once so the lookup and the put go to the same map; if clear runs in
        // between, the freshly parsed rule lands in the replaced map and is parsed again on the
        // next call.
        Map<String, BaseDataRouteRule> clone = this.cache;
        BaseDataRouteRule routeRule = clone.get(jdbcUrl);
        if (routeRule == null) {
            routeRule = parseRouteRule(jdbcUrl);
            if (routeRule != null) {
                clone.put(jdbcUrl, routeRule);
            }
        }
        // A cached NONE becomes null for callers, so a URL with no rule reads like a miss; the
        // generic return is an unchecked cast, so the caller must ask for the rule subtype the
        // config holder stores.
        if (NONE.equals(routeRule)) {
            return null;
        } else {
            return (T) routeRule;
        }
    }

    private static BaseDataRouteRule parseRouteRule(String rawJdbcUrl) {
        BaseDataRouteRule routeRule = null;
        JdbcInfo jdbcInfo = parseJdbcInfo(rawJdbcUrl);
        // Database types other than MySQL, Oracle and SQL Server, including the -1 set for URLs no
        // parser accepts, get no rule and fall through to NONE.
        if (DatabaseTypeEnum.MySQL.getValue() == jdbcInfo.getDbType()) {
            MySqlConfigHolder configHolder = RouteConfigManager.getMySQLConfigHolder();
            routeRule = configHolder.getRouteRule(jdbcInfo.getDbName());
        } else if (DatabaseTypeEnum.Oracle.getValue() == jdbcInfo.getDbType()) {
            OracleConfigHolder configHolder = RouteConfigManager.getOracleConfigHolder();
            routeRule = configHolder.getRouteRule(jdbcInfo.getDbName());
        } else if (DatabaseTypeEnum.SqlServer.getValue() == jdbcInfo.getDbType()) {
            SqlServerConfigHolder configHolder = RouteConfigManager.getSqlServerConfigHolder();
            routeRule = configHolder.getRouteRule(jdbcInfo.getDbName());
        }
        if (routeRule == null) {
            routeRule = NONE;
        }

        return routeRule;
    }

    /**
     * Uses the parser JdbcUrlParserFactory picks for the URL; with none, returns JdbcInfo.UNKNOWN
     * with its type set to -1, which matches none of the types checked in parseRouteRule.
     */
    public static JdbcInfo parseJdbcInfo(String jdbcUrl) {
        JdbcUrlParser jdbcUrlParser = JdbcUrlParserFactory.getParser(jdbcUrl);
        if (jdbcUrlParser == null) {
            JdbcInfo jdbcInfo = JdbcInfo.UNKNOWN;
            jdbcInfo.setDbType(-1);
            return jdbcInfo;
        }
        return jdbcUrlParser.parse(jdbcUrl);
    }

    public void clear() {
        // A new map replaces the old one instead of clearing it in place, so a lookup already
        // holding the old map finishes against unchanged contents.
        this.cache = new ConcurrentHashMap<String, BaseDataRouteRule>(5);
        LOGGER.info("druid rule cache cleared.");
    }

    @Override
    public void configUpdated() {
        clear();
    }
}
