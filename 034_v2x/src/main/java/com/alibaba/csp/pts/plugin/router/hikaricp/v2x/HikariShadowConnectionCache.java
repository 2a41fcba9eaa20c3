/*
 * Keeps one shadow HikariDataSource per original JDBC URL. Each shadow pool is built lazily by
 * copying the original pool's settings and swapping in the shadow database name, username and
 * password from the vendor's route rule. getShadowDataSource is the entry point, and
 * double-checked locking on the class keeps concurrent first calls from building two pools. The
 * singleton registers itself with ResourceManager, which can close every cached pool through
 * closeQuietly. Only MySQL, Oracle and SQL Server URLs get rewritten fields; other database types
 * keep whatever JdbcInfo parsed.
 */
package com.alibaba.csp.pts.plugin.router.hikaricp.v2x;

import com.alibaba.csp.pts.config.manager.RouteConfigManager;
import com.alibaba.csp.pts.config.manager.holder.MySqlConfigHolder;
import com.alibaba.csp.pts.config.manager.holder.OracleConfigHolder;
import com.alibaba.csp.pts.config.manager.holder.SqlServerConfigHolder;
import com.alibaba.csp.pts.model.config.route.sql.enums.SqlDataRouteMethodEnum;
import com.alibaba.csp.pts.model.config.route.sql.enums.SqlDataSourceTypeEnum;
import com.alibaba.csp.pts.model.config.route.sql.route.SqlDatabaseRouteRule;
import com.alibaba.csp.pts.model.exception.PtsBlockException;
import com.alibaba.csp.pts.plugin.common.jdbc.JdbcRouteRuleCache;
import com.alibaba.csp.pts.util.concurrent.NamedThreadFactory;
import com.alibaba.csp.pts.util.jdbc.JdbcInfo;
import com.alibaba.csp.pts.util.resource.AutoCloseBean;
import com.alibaba.csp.pts.util.resource.ResourceManager;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class HikariShadowConnectionCache implements AutoCloseBean {
    private static final Logger LOGGER = LoggerFactory.getLogger(HikariShadowConnectionCache.class);
    private static final HikariShadowConnectionCache INSTANCE = new HikariShadowConnectionCache();

    /**
     * Keyed by the original pool's JDBC URL, so two original pools with the same URL share one
     * shadow pool. No code here removes entries.
     */
    private Map<String, HikariDataSource> cache;

    private HikariShadowConnectionCache() {
        this.cache = new ConcurrentHashMap<>();
        // Registering here ties cleanup to the single INSTANCE, since the constructor is private
        // and runs once.
        ResourceManager.getInstance().register(this);
    }

    public static HikariShadowConnectionCache getInstance() {
        return INSTANCE;
    }

    public HikariDataSource getShadowDataSource(HikariDataSource originDataSource) {
        String jdbcUrl = originDataSource.getJdbcUrl();
        HikariDataSource shadowDataSource = cache.get(jdbcUrl);

        if (shadowDataSource == null) {
            // The second lookup under the lock stops two threads that both missed the first get
            // from creating two pools for one URL.
            synchronized (HikariShadowConnectionCache.class) {
                shadowDataSource = cache.get(jdbcUrl);
                if (shadowDataSource == null) {
                    // If creation throws, nothing is cached and the next call tries again.
                    shadowDataSource = createShadowDataSource(originDataSource);
                    cache.put(jdbcUrl, shadowDataSource);
                }
            }
        }

        return shadowDataSource;
    }

    private static HikariDataSource createShadowDataSource(HikariDataSource originDataSource) {
        JdbcInfo jdbcInfo = JdbcRouteRuleCache.parseJdbcInfo(originDataSource.getJdbcUrl());

        // The database type is picked by comparing int values. Each update method changes jdbcInfo
        // in place, and those values later become the shadow URL and credentials.
        if (SqlDataSourceTypeEnum.MySqlJdbc.getValue() == jdbcInfo.getDbType()) {
            // 需要获取影子库配置
            updateMySqlDataSourceFields(jdbcInfo);
        } else if (SqlDataSourceTypeEnum.OracleJdbc.getValue() == jdbcInfo.getDbType()) {
            updateOracleDataSourceFields(jdbcInfo);
        } else if (SqlDataSourceTypeEnum.SqlServerJdbc.getValue() == jdbcInfo.getDbType()) {
            updateSqlServerDataSourceFields(jdbcInfo);
        }

        HikariConfig cloneConfig = new HikariConfig();
        // Copies the original pool's settings, so the shadow pool inherits sizes, timeouts and
        // driver properties before its URL, credentials, name and thread factory are overridden.
        originDataSource.copyStateTo(cloneConfig);

        // Example: an unnamed original pool yields a shadow pool named hikari_pool_pts_shadow,
        // while a pool named orders yields orders_pts_shadow.
        if (cloneConfig.getPoolName() == null || cloneConfig.getPoolName().isEmpty()) {
            cloneConfig.setPoolName("hikari_pool");
        }

        cloneConfig.setPoolName(cloneConfig.getPoolName() + "_pts_shadow");

        cloneConfig.setJdbcUrl(jdbcInfo.toJdbcUrl());
        cloneConfig.setUsername(jdbcInfo.getUsername());
        cloneConfig.setPassword(jdbcInfo.getPassword());

        // Gives the shadow pool's threads their own name prefix, separate from the original pool's
        // threads.
        cloneConfig.setThreadFactory(new NamedThreadFactory("pts-hikari-shadow-data-source", false));

        // Building a HikariDataSource from a config starts the pool right away, so problems
        // reaching the shadow database can surface here rather than on first use.
        return new HikariDataSource(cloneConfig);
    }


    /**
     * Only database-level routing is supported. The rule, looked up by the original database name,
     * replaces the database name and credentials in jdbcInfo. Any other route method, or a missing
     * rule, throws PtsBlockException and aborts pool creation.
     */
    private static void updateMySqlDataSourceFields(JdbcInfo jdbcInfo) {
        MySqlConfigHolder configHolder = RouteConfigManager.getMySQLConfigHolder();
        int routeMethod = configHolder.getRouteMethod(jdbcInfo.getDbName());
        if (SqlDataRouteMethodEnum.DatabaseRoute.getValue() == routeMethod) {

            SqlDatabaseRouteRule routeRule = (SqlDatabaseRouteRule) configHolder.getRouteRule(jdbcInfo.getDbName());
            if (routeRule == null) {
                throw new PtsBlockException("[MySQL] database route config not found, " + jdbcInfo.getDbName());
            }

            jdbcInfo.setDbName(routeRule.getDatabase());
            jdbcInfo.setUsername(routeRule.getUsername());
            jdbcInfo.setPassword(routeRule.getPassword());

        } else {
            throw new PtsBlockException("[MySQL] unknown data route method, " + routeMethod);
        }
    }

    /**
     * Same rules as the MySQL variant, read from the SQL Server config holder.
     */
    private static void updateSqlServerDataSourceFields(JdbcInfo jdbcInfo) {
        SqlServerConfigHolder configHolder = RouteConfigManager.getSqlServerConfigHolder();
        int routeMethod = configHolder.getRouteMethod(jdbcInfo.getDbName());
        if (SqlDataRouteMethodEnum.DatabaseRoute.getValue() == routeMethod) {

            SqlDatabaseRouteRule routeRule = (SqlDatabaseRouteRule) configHolder.getRouteRule(jdbcInfo.getDbName());
            if (routeRule == null) {
                throw new PtsBlockException("[SqlServer] database route config not found, " + jdbcInfo.getDbName());
            }
            jdbcInfo.setDbName(routeRule.getDatabase());
            jdbcInfo.setUsername(routeRule.getUsername());
            jdbcInfo.setPassword(routeRule.getPassword());
        } else {
            throw new PtsBlockException("[SqlServer] unknown data route method, " + routeMethod);
        }
    }

    /**
     * Same rules as the MySQL variant, read from the Oracle config holder.
     */
    private static void updateOracleDataSourceFields(JdbcInfo jdbcInfo) {
        OracleConfigHolder configHolder = RouteConfigManager.getOracleConfigHolder();
        int routeMethod = configHolder.getRouteMethod(jdbcInfo.getDbName());
        if (SqlDataRouteMethodEnum.DatabaseRoute.getValue() == routeMethod) {

            SqlDatabaseRouteRule routeRule = (SqlDatabaseRouteRule) configHolder.getRouteRule(jdbcInfo.getDbName());
            if (routeRule == null) {
                throw new PtsBlockException("[Oracle] database route config not found, " + jdbcInfo.getDbName());
            }
            jdbcInfo.setDbName(routeRule.getDatabase());
            jdbcInfo.setUsername(routeRule.getUsername());
            jdbcInfo.setPassword(routeRule.getPassword());

        } else {
            throw new PtsBlockException("[Oracle] unknown data route method, " + routeMethod);
        }
    }

    @Override
    public void closeQuietly() {
        if (cache.isEmpty()) {
            return;
        }

        for (Map.Entry<String, HikariDataSource> entry : cache.entrySet()) {
            try {
                LOGGER.info("shadow dataSource closed {}", entry.getKey());
                // Each pool is closed on its own, and an exception from one is swallowed so the
                // rest still close. Closed pools stay in the map.
                entry.getValue().close();
            } catch (Exception ignore) {
            }
        }
    }
}
