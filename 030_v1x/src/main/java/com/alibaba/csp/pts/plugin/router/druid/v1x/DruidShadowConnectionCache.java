/*
 * Builds and caches Druid connection pools that send pressure-test traffic to a shadow target, one
 * pool per raw JDBC URL of an application pool. A caller passes its original DruidDataSource. The
 * URL is parsed, and the MySQL, Oracle or SQL Server route rule for that database name decides the
 * target. That target is either another instance (getShadowInstance) or another database on the
 * same server (getShadowDataSource). The new pool copies the original's pool settings and gets
 * three PTS filters appended. A config update empties the cache and closes the old pools, so the
 * next lookup rebuilds them from the new rules; resource shutdown closes them all.
 */
package com.alibaba.csp.pts.plugin.router.druid.v1x;

import com.alibaba.csp.pts.config.event.ConfigUpdateEventListener;
import com.alibaba.csp.pts.config.manager.RouteConfigManager;
import com.alibaba.csp.pts.config.manager.holder.MySqlConfigHolder;
import com.alibaba.csp.pts.config.manager.holder.OracleConfigHolder;
import com.alibaba.csp.pts.config.manager.holder.SqlServerConfigHolder;
import com.alibaba.csp.pts.model.config.route.sql.enums.SqlDataRouteMethodEnum;
import com.alibaba.csp.pts.model.config.route.sql.enums.SqlDataSourceTypeEnum;
import com.alibaba.csp.pts.model.config.route.sql.route.SqlDatabaseRouteRule;
import com.alibaba.csp.pts.model.config.route.sql.route.SqlInstanceRouteRule;
import com.alibaba.csp.pts.model.exception.PtsBlockException;
import com.alibaba.csp.pts.plugin.common.druid.DruidSecurityCheckFilter;
import com.alibaba.csp.pts.plugin.common.druid.DruidShadowTableFilter;
import com.alibaba.csp.pts.plugin.common.druid.DruidTracingFilter;
import com.alibaba.csp.pts.plugin.common.jdbc.JdbcRouteRuleCache;
import com.alibaba.csp.pts.util.jdbc.JdbcInfo;
import com.alibaba.csp.pts.util.reflect.ReflectUtil;
import com.alibaba.csp.pts.util.resource.AutoCloseBean;
import com.alibaba.csp.pts.util.resource.ResourceManager;
import com.alibaba.druid.filter.Filter;
import com.alibaba.druid.pool.DruidDataSource;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

/**
 * 基于 jdbcUrl 作为key，缓存2种链接池
 * 1.影子库链接池
 * 2.独立实例链接池
 */
public class DruidShadowConnectionCache implements AutoCloseBean, ConfigUpdateEventListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(DruidShadowConnectionCache.class);

    /**
     * Eager singleton: loading the class runs the constructor once, which registers this cache for
     * shutdown and for route-config updates.
     */
    private static final DruidShadowConnectionCache INSTANCE = new DruidShadowConnectionCache();

    /**
     * Shared filter singletons appended to every shadow pool this class builds; equality with
     * these exact instances is what updateShadowDataSourceFilters checks to avoid adding one
     * twice.
     */
    private DruidSecurityCheckFilter securityCheckFilter = DruidSecurityCheckFilter.getInstance();
    private DruidShadowTableFilter shadowTableFilter = DruidShadowTableFilter.getInstance();
    private DruidTracingFilter tracingFilter = DruidTracingFilter.getInstance();

    /**
     * Raw JDBC URL of the original pool mapped to its shadow pool; both getShadowInstance and
     * getShadowDataSource read and fill this same map, so a URL cached by one is returned as-is by
     * the other.
     */
    private Map<String, DruidDataSource> cache = new ConcurrentHashMap<String, DruidDataSource>();

    /**
     * Registration happens here, so closeQuietly and configUpdated are only called back because
     * the singleton was created.
     */
    private DruidShadowConnectionCache() {
        ResourceManager.getInstance().register(this);
        RouteConfigManager.getInstance().registerListener(this);
    }

    public static DruidShadowConnectionCache getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the cached pool for the origin's raw URL, or builds one whose URL and credentials
     * come from an instance route rule; any PtsBlockException from the rule lookup propagates and
     * nothing is cached.
     */
    public DruidDataSource getShadowInstance(DruidDataSource originDataSource) {
        // 按照jdbcUrl维度缓存，这里用rawUrl即可
        String jdbcUrl = originDataSource.getRawJdbcUrl();
        // Lock-free fast path: once a URL is cached, callers never contend on the class lock.
        DruidDataSource shadowDruidInstance = cache.get(jdbcUrl);
        if (shadowDruidInstance == null) {
            // Locks on the class object, the same monitor configUpdated uses, so a clear cannot
            // interleave with this re-check and put.
            synchronized (DruidShadowConnectionCache.class) {
                shadowDruidInstance = cache.get(jdbcUrl);
                if (shadowDruidInstance == null) {
                    // Re-checked under the lock so concurrent first callers for one URL create
                    // only a single pool.
                    shadowDruidInstance = createShadowDruidInstance(originDataSource);
                    cache.put(jdbcUrl, shadowDruidInstance);
                }
            }
        }
        return shadowDruidInstance;
    }

    /**
     * Resolves the target connection details, then builds a fresh pool from them plus the origin's
     * pool settings; the pool is returned without being explicitly initialised here.
     */
    private DruidDataSource createShadowDruidInstance(DruidDataSource originDataSource) {
        JdbcInfo jdbcInfo = JdbcRouteRuleCache.parseJdbcInfo(originDataSource.getRawJdbcUrl());

        // Database types other than MySQL, Oracle and SQL Server skip rule lookup, leaving
        // jdbcInfo as parsed from the original URL.
        if (SqlDataSourceTypeEnum.MySqlJdbc.getValue() == jdbcInfo.getDbType()) {
            jdbcInfo = getMySqlInstanceJdbcInfo(jdbcInfo);
        } else if (SqlDataSourceTypeEnum.OracleJdbc.getValue() == jdbcInfo.getDbType()) {
            jdbcInfo = getOracleInstanceJdbcInfo(jdbcInfo);
        } else if (SqlDataSourceTypeEnum.SqlServerJdbc.getValue() == jdbcInfo.getDbType()) {
            jdbcInfo = getSqlServerInstanceJdbcInfo(jdbcInfo);
        }

        DruidDataSource shadowDruidInstance = new DruidDataSource();

        // Suffix keeps the shadow pool distinguishable, e.g. origin "orders" becomes
        // "orders_pts_shadow_instance".
        shadowDruidInstance.setName(originDataSource.getName() + "_pts_shadow_instance");
        // URL, username and password come only from jdbcInfo, which for the three supported types
        // is the route rule's values, not the origin's.
        shadowDruidInstance.setUrl(jdbcInfo.toJdbcUrl());
        shadowDruidInstance.setUsername(jdbcInfo.getUsername());
        shadowDruidInstance.setPassword(jdbcInfo.getPassword());

        // copy from origin datasource
        shadowDruidInstance.setDriverClassName(originDataSource.getDriverClassName());
        shadowDruidInstance.setInitialSize(originDataSource.getInitialSize()); // 初始连接池的连接数量
        shadowDruidInstance.setMaxActive(originDataSource.getMaxActive()); // 连接池中最大连接数
        shadowDruidInstance.setMinIdle(originDataSource.getMinIdle()); // 配置最小空闲连接数
        shadowDruidInstance.setMaxWait(originDataSource.getMaxWait()); // 配置获取连接等待超时的时间
        shadowDruidInstance.setPoolPreparedStatements(originDataSource.isPoolPreparedStatements()); // 是否打开PSCache
        shadowDruidInstance.setMaxPoolPreparedStatementPerConnectionSize(originDataSource.getMaxPoolPreparedStatementPerConnectionSize()); // 指定每个链接上PSCache的大小
        shadowDruidInstance.setValidationQuery(originDataSource.getValidationQuery()); // 用来检测连接是否有效的sql，要求是一个查询语句。
        shadowDruidInstance.setValidationQueryTimeout(originDataSource.getValidationQueryTimeout()); // 检测连接是否有效的超时时间
        shadowDruidInstance.setTestOnBorrow(originDataSource.isTestOnBorrow()); // 连接池申请链接时执行validationQuery检测连接是否有效
        shadowDruidInstance.setTestOnReturn(originDataSource.isTestOnReturn()); // 连接池归还链接时执行validationQuery检测连接是否有效
        shadowDruidInstance.setTestWhileIdle(originDataSource.isTestWhileIdle()); // 申请连接时执行validationQuery检测连接是否有效,如果空闲时间大于timeBetweenEvictionRunsMillis,执行validationQuery检测连接是否有效。

        // keepAlive is copied only when a method named isKeepAlive is found on the origin's class
        // through ReflectUtil.
        Method isKeepAlive = ReflectUtil.getMethodByName(originDataSource.getClass(), "isKeepAlive");
        if (isKeepAlive != null) {
            shadowDruidInstance.setKeepAlive(originDataSource.isKeepAlive());  // 连接池空闲时保持连接keepAlive
        }

        shadowDruidInstance.setTimeBetweenEvictionRunsMillis(originDataSource.getTimeBetweenEvictionRunsMillis()); // 间隔多久进行一次检测，检测需要关闭的空闲连接
        shadowDruidInstance.setMinEvictableIdleTimeMillis(originDataSource.getMinEvictableIdleTimeMillis()); // 一个连接在池中最小保持空闲状态的时间，超过这个时间后连接将会被回收
        shadowDruidInstance.setConnectionInitSqls(originDataSource.getConnectionInitSqls()); // 连接创建后执行一次
        shadowDruidInstance.setExceptionSorter(originDataSource.getExceptionSorter()); // 用来处理异常(断开、超时)
        // The origin's proxy filter list is applied before PTS filters are appended to whatever
        // getProxyFilters returns on the shadow pool.
        shadowDruidInstance.setProxyFilters(originDataSource.getProxyFilters());  // 添加自定义filter

        // Must run after setProxyFilters; running it earlier would have its additions replaced by
        // the origin's list.
        updateShadowDataSourceFilters(shadowDruidInstance); // 更新pts自定义的filter

        return shadowDruidInstance;
    }

    /**
     * Looks up the MySQL route for the parsed database name and returns details for a different
     * instance; only InstanceRoute is accepted, any other route method throws PtsBlockException.
     */
    private JdbcInfo getMySqlInstanceJdbcInfo(JdbcInfo jdbcInfo) {
        MySqlConfigHolder mySQLConfigHolder = RouteConfigManager.getMySQLConfigHolder();
        int routeMethod = mySQLConfigHolder.getRouteMethod(jdbcInfo.getDbName());
        if (SqlDataRouteMethodEnum.InstanceRoute.getValue() == routeMethod) {
            // The cast assumes the holder stores an SqlInstanceRouteRule whenever the route method
            // is InstanceRoute.
            SqlInstanceRouteRule routeRule = (SqlInstanceRouteRule) mySQLConfigHolder.getRouteRule(jdbcInfo.getDbName());
            if (routeRule == null) {
                throw new PtsBlockException("[Mysql] instance route config not found, " + jdbcInfo.getDbName());
            }
            // A fresh JdbcInfo is parsed from the rule's own URL, so host, port and database all
            // come from the rule; credentials are then overwritten with the rule's username and
            // password.
            JdbcInfo newInstanceJdbcInfo = JdbcRouteRuleCache.parseJdbcInfo(routeRule.getJdbcUrl());
            newInstanceJdbcInfo.setUsername(routeRule.getUsername());
            newInstanceJdbcInfo.setPassword(routeRule.getPassword());
            return newInstanceJdbcInfo;
        }
        // Reached for every route method other than InstanceRoute, including DatabaseRoute, so a
        // database-routed MySQL source cannot get an instance pool.
        throw new PtsBlockException("[Mysql] unknown data route method, " + routeMethod);
    }

    /**
     * Same instance-route resolution as the MySQL variant, against the Oracle config holder;
     * non-instance route methods throw PtsBlockException.
     */
    private JdbcInfo getOracleInstanceJdbcInfo(JdbcInfo jdbcInfo) {
        OracleConfigHolder oracleConfigHolder = RouteConfigManager.getOracleConfigHolder();
        int routeMethod = oracleConfigHolder.getRouteMethod(jdbcInfo.getDbName());
        if (SqlDataRouteMethodEnum.InstanceRoute.getValue() == routeMethod) {
            SqlInstanceRouteRule routeRule = (SqlInstanceRouteRule) oracleConfigHolder.getRouteRule(jdbcInfo.getDbName());
            if (routeRule == null) {
                throw new PtsBlockException("[Oracle] instance route config not found, " + jdbcInfo.getDbName());
            }
            JdbcInfo newInstanceInfo = JdbcRouteRuleCache.parseJdbcInfo(routeRule.getJdbcUrl());
            newInstanceInfo.setUsername(routeRule.getUsername());
            newInstanceInfo.setPassword(routeRule.getPassword());
            return newInstanceInfo;
        }
        throw new PtsBlockException("[Oracle] unknown data route method, " + routeMethod);
    }

    /**
     * Same instance-route resolution as the MySQL variant, against the SQL Server config holder;
     * non-instance route methods throw PtsBlockException.
     */
    private JdbcInfo getSqlServerInstanceJdbcInfo(JdbcInfo jdbcInfo) {
        SqlServerConfigHolder sqlServerConfigHolder = RouteConfigManager.getSqlServerConfigHolder();
        int routeMethod = sqlServerConfigHolder.getRouteMethod(jdbcInfo.getDbName());
        if (SqlDataRouteMethodEnum.InstanceRoute.getValue() == routeMethod) {
            SqlInstanceRouteRule routeRule = (SqlInstanceRouteRule) sqlServerConfigHolder.getRouteRule(jdbcInfo.getDbName());
            if (routeRule == null) {
                throw new PtsBlockException("[SqlServer] instance route config not found, " + jdbcInfo.getDbName());
            }
            JdbcInfo newInstanceJdbcInfo = JdbcRouteRuleCache.parseJdbcInfo(routeRule.getJdbcUrl());
            newInstanceJdbcInfo.setUsername(routeRule.getUsername());
            newInstanceJdbcInfo.setPassword(routeRule.getPassword());
            return newInstanceJdbcInfo;
        }
        throw new PtsBlockException("[SqlServer] unknown data route method, " + routeMethod);
    }

    /**
     * 获取影子库链接池
     *
     * @return dataSource
     */
    public DruidDataSource getShadowDataSource(DruidDataSource originDataSource) {
        // 按照jdbcUrl维度缓存，这里用rawUrl即可
        String jdbcUrl = originDataSource.getRawJdbcUrl();
        // Same double-checked lookup as getShadowInstance over the shared map, but a miss builds a
        // database-routed pool instead.
        DruidDataSource shadowDruidDataSource = cache.get(jdbcUrl);
        if (shadowDruidDataSource == null) {
            synchronized (DruidShadowConnectionCache.class) {
                shadowDruidDataSource = cache.get(jdbcUrl);
                if (shadowDruidDataSource == null) {
                    shadowDruidDataSource = createShadowDataSource(originDataSource);
                    cache.put(jdbcUrl, shadowDruidDataSource);
                }
            }
        }
        return shadowDruidDataSource;
    }

    /**
     * Unlike the instance variant, the parsed jdbcInfo is edited in place: host and port stay from
     * the original URL and only database name and credentials change.
     */
    private DruidDataSource createShadowDataSource(DruidDataSource originDataSource) {
        JdbcInfo jdbcInfo = JdbcRouteRuleCache.parseJdbcInfo(originDataSource.getRawJdbcUrl());

        // Each update method throws PtsBlockException unless the route is DatabaseRoute with a
        // rule present; the exception leaves the cache unchanged.
        if (SqlDataSourceTypeEnum.MySqlJdbc.getValue() == jdbcInfo.getDbType()) {
            updateMySqlDataSourceFields(jdbcInfo);
        } else if (SqlDataSourceTypeEnum.OracleJdbc.getValue() == jdbcInfo.getDbType()) {
            updateOracleDataSourceFields(jdbcInfo);
        } else if (SqlDataSourceTypeEnum.SqlServerJdbc.getValue() == jdbcInfo.getDbType()) {
            updateSqlServerDataSourceFields(jdbcInfo);
        }

        DruidDataSource shadowDruidDataSource = new DruidDataSource();

        // Suffix "_pts_shadow" differs from "_pts_shadow_instance", so logs show which routing
        // built the pool.
        shadowDruidDataSource.setName(originDataSource.getName() + "_pts_shadow");
        // toJdbcUrl rebuilds the URL with the replaced database name, e.g. the same host with
        // database "orders" swapped for the rule's database.
        shadowDruidDataSource.setUrl(jdbcInfo.toJdbcUrl());
        shadowDruidDataSource.setUsername(jdbcInfo.getUsername());
        shadowDruidDataSource.setPassword(jdbcInfo.getPassword());

        // copy from origin datasource
        shadowDruidDataSource.setDriverClassName(originDataSource.getDriverClassName());
        shadowDruidDataSource.setInitialSize(originDataSource.getInitialSize()); // 初始连接池的连接数量
        shadowDruidDataSource.setMaxActive(originDataSource.getMaxActive()); // 连接池中最大连接数
        shadowDruidDataSource.setMinIdle(originDataSource.getMinIdle()); // 配置最小空闲连接数
        shadowDruidDataSource.setMaxWait(originDataSource.getMaxWait()); // 配置获取连接等待超时的时间
        shadowDruidDataSource.setPoolPreparedStatements(originDataSource.isPoolPreparedStatements()); // 是否打开PSCache
        shadowDruidDataSource.setMaxPoolPreparedStatementPerConnectionSize(originDataSource.getMaxPoolPreparedStatementPerConnectionSize()); // 指定每个链接上PSCache的大小
        shadowDruidDataSource.setValidationQuery(originDataSource.getValidationQuery()); // 用来检测连接是否有效的sql，要求是一个查询语句。
        shadowDruidDataSource.setValidationQueryTimeout(originDataSource.getValidationQueryTimeout()); // 检测连接是否有效的超时时间
        shadowDruidDataSource.setTestOnBorrow(originDataSource.isTestOnBorrow()); // 连接池申请链接时执行validationQuery检测连接是否有效
        shadowDruidDataSource.setTestOnReturn(originDataSource.isTestOnReturn()); // 连接池归还链接时执行validationQuery检测连接是否有效
        shadowDruidDataSource.setTestWhileIdle(originDataSource.isTestWhileIdle()); // 申请连接时执行validationQuery检测连接是否有效,如果空闲时间大于timeBetweenEvictionRunsMillis,执行validationQuery检测连接是否有效。

        Method isKeepAlive = ReflectUtil.getMethodByName(originDataSource.getClass(), "isKeepAlive");
        if (isKeepAlive != null) {
            shadowDruidDataSource.setKeepAlive(originDataSource.isKeepAlive());  // 连接池空闲时保持连接keepAlive
        }

        shadowDruidDataSource.setTimeBetweenEvictionRunsMillis(originDataSource.getTimeBetweenEvictionRunsMillis()); // 间隔多久进行一次检测，检测需要关闭的空闲连接
        shadowDruidDataSource.setMinEvictableIdleTimeMillis(originDataSource.getMinEvictableIdleTimeMillis()); // 一个连接在池中最小保持空闲状态的时间，超过这个时间后连接将会被回收
        shadowDruidDataSource.setConnectionInitSqls(originDataSource.getConnectionInitSqls()); // 连接创建后执行一次
        shadowDruidDataSource.setExceptionSorter(originDataSource.getExceptionSorter()); // 用来处理异常(断开、超时)
        shadowDruidDataSource.setProxyFilters(originDataSource.getProxyFilters());  // 添加自定义filter

        updateShadowDataSourceFilters(shadowDruidDataSource); // 更新pts自定义的filter

        return shadowDruidDataSource;
    }

    /**
     * Appends tracing, security-check and shadow-table filters in that order, each only when that
     * exact instance is not already in the list; repeat calls add nothing new.
     */
    private void updateShadowDataSourceFilters(DruidDataSource dataSource) {
        List<Filter> filters = dataSource.getProxyFilters();
        // contains relies on equals of the filter objects, so a different instance of the same
        // filter class would still be added.
        if (!filters.contains(tracingFilter)) {
            LOGGER.info("tracing filter added.");
            filters.add(tracingFilter);
        }
        if (!filters.contains(securityCheckFilter)) {
            LOGGER.info("security filter added.");
            filters.add(securityCheckFilter);
        }
        if (!filters.contains(shadowTableFilter)) {
            LOGGER.info("shadow table filter added.");
            filters.add(shadowTableFilter);
        }
    }

    /**
     * Rewrites jdbcInfo for MySQL database routing: the rule's database, username and password
     * replace the parsed ones; any other route method throws PtsBlockException.
     */
    private void updateMySqlDataSourceFields(JdbcInfo jdbcInfo) {
        MySqlConfigHolder mySQLConfigHolder = RouteConfigManager.getMySQLConfigHolder();
        int routeMethod = mySQLConfigHolder.getRouteMethod(jdbcInfo.getDbName());
        if (SqlDataRouteMethodEnum.DatabaseRoute.getValue() == routeMethod) {
            // The cast assumes an SqlDatabaseRouteRule is stored whenever the route method is
            // DatabaseRoute.
            SqlDatabaseRouteRule routeRule = (SqlDatabaseRouteRule) mySQLConfigHolder.getRouteRule(jdbcInfo.getDbName());
            if (routeRule == null) {
                throw new PtsBlockException("[MySQL] database route config not found, " + jdbcInfo.getDbName());
            }
            // Mutates the caller's jdbcInfo, which createShadowDataSource then turns into the
            // shadow URL.
            jdbcInfo.setDbName(routeRule.getDatabase());
            jdbcInfo.setUsername(routeRule.getUsername());
            jdbcInfo.setPassword(routeRule.getPassword());
        } else {
            // Covers InstanceRoute too, so an instance-routed MySQL source fails here rather than
            // falling back to the original database.
            throw new PtsBlockException("[MySQL] unknown data route method, " + routeMethod);
        }
    }

    /**
     * SQL Server counterpart of updateMySqlDataSourceFields: only DatabaseRoute with a rule
     * present succeeds, and jdbcInfo is changed in place.
     */
    private void updateSqlServerDataSourceFields(JdbcInfo jdbcInfo) {
        SqlServerConfigHolder sqlServerConfigHolder = RouteConfigManager.getSqlServerConfigHolder();
        int routeMethod = sqlServerConfigHolder.getRouteMethod(jdbcInfo.getDbName());
        if (SqlDataRouteMethodEnum.DatabaseRoute.getValue() == routeMethod) {
            SqlDatabaseRouteRule routeRule = (SqlDatabaseRouteRule) sqlServerConfigHolder.getRouteRule(jdbcInfo.getDbName());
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
     * Oracle counterpart of updateMySqlDataSourceFields: only DatabaseRoute with a rule present
     * succeeds, and jdbcInfo is changed in place.
     */
    private void updateOracleDataSourceFields(JdbcInfo jdbcInfo) {
        OracleConfigHolder oracleConfigHolder = RouteConfigManager.getOracleConfigHolder();
        int routeMethod = oracleConfigHolder.getRouteMethod(jdbcInfo.getDbName());
        if (SqlDataRouteMethodEnum.DatabaseRoute.getValue() == routeMethod) {
            SqlDatabaseRouteRule routeRule = (SqlDatabaseRouteRule) oracleConfigHolder.getRouteRule(jdbcInfo.getDbName());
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

    /**
     * Shutdown hook from ResourceManager: closes every cached pool but leaves the map entries in
     * place, and does not take the class lock.
     */
    @Override
    public void closeQuietly() {
        if (cache.isEmpty()) {
            return;
        }
        for (Map.Entry<String, DruidDataSource> entry : cache.entrySet()) {
            try {
                LOGGER.info("shadow dataSource closed {}", entry.getKey());
                // Close failures are swallowed per entry so one bad pool does not stop the rest
                // from closing.
                entry.getValue().close();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Called on route-config changes: detaches all cached pools so the next get rebuilds them from
     * current rules, then closes the detached ones.
     */
    @Override
    public void configUpdated() {
        if (cache.isEmpty()) {
            return;
        }
        // The empty check before it is unlocked, so a pool added right after it returned is kept
        // until the next update.
        Map<String, DruidDataSource> temp = new HashMap<String, DruidDataSource>(cache.size());
        // Snapshot and clear happen atomically under the lock shared with the getters, so no newly
        // put pool is lost between copy and clear.
        synchronized (DruidShadowConnectionCache.class) {
            temp.putAll(cache);
            cache.clear();
        }
        // Closing runs outside the lock, so slow pool shutdowns do not block callers building new
        // shadow pools.
        for (Map.Entry<String, DruidDataSource> entry : temp.entrySet()) {
            try {
                LOGGER.info("shadow dataSource closed {}", entry.getKey());
                entry.getValue().close();
            } catch (Exception ignore) {
            }
        }
    }
}
