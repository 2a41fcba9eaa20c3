/*
 * Holds the route part of the load-test configuration: two switches and per-store holders of route
 * and check rules, bundled in an immutable State snapshot behind a volatile static reference.
 * prepare parses a JSON object into a new State and returns a Runnable that installs it, so parse
 * errors surface before anything changes. The static getters read the current State on each call.
 * A singleton instance keeps the update listeners, which fireConfigUpdated calls one by one.
 * Nothing in this class calls fireConfigUpdated, so installing a State and notifying the listeners
 * are separate steps for the caller.
 */
package com.alibaba.csp.pts.config.manager;

import com.alibaba.csp.pts.config.event.ConfigUpdateEventListener;
import com.alibaba.csp.pts.config.manager.holder.ElasticsearchConfigHolder;
import com.alibaba.csp.pts.config.manager.holder.MongoConfigHolder;
import com.alibaba.csp.pts.config.manager.holder.MySqlConfigHolder;
import com.alibaba.csp.pts.config.manager.holder.OracleConfigHolder;
import com.alibaba.csp.pts.config.manager.holder.RedisConfigHolder;
import com.alibaba.csp.pts.config.manager.holder.SqlServerConfigHolder;
import com.alibaba.csp.pts.config.manager.holder.TablestoreConfigHolder;
import com.taobao.csp.third.com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

/**
 * The "route" part of the load-test configuration: the switches enableAgent (routing of load-test
 * traffic, off until a configuration turns it on) and enableDataCheck, and the route and check rules
 * per data store (mysql, oracle, sqlServer, redis, mongodb lists; elasticsearch, tablestore objects).
 */
public final class RouteConfigManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(RouteConfigManager.class);

    private static final RouteConfigManager INSTANCE = new RouteConfigManager();

    /**
     * The initial State comes from an empty object: enableAgent and enableDataCheck are false and
     * the holders find no rules until a configuration is installed.
     */
    private static volatile State state = new State(new JSONObject());

    /**
     * Copy-on-write, so fireConfigUpdated iterates a stable snapshot even if a listener is
     * registered during the loop.
     */
    private final List<ConfigUpdateEventListener> listeners = new CopyOnWriteArrayList<ConfigUpdateEventListener>();

    private RouteConfigManager() {
    }

    public static RouteConfigManager getInstance() {
        return INSTANCE;
    }

    public void registerListener(ConfigUpdateEventListener listener) {
        // Null is ignored, and a listener already present (by equals) is not added again, so it is
        // told once per update.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Tells every registered listener that a new configuration is in place.
     */
    public void fireConfigUpdated() {
        for (ConfigUpdateEventListener listener : listeners) {
            try {
                listener.configUpdated();
            } catch (Throwable e) {
                LOGGER.warn("config update listener {} failed", listener, e);
            }
        }
    }

    /**
     * Two getter calls can straddle a swap and so answer from different States.
     */
    public static boolean enableAgent() {
        return state.enableAgent;
    }

    public static boolean enableDataCheck() {
        return state.enableDataCheck;
    }

    public static MySqlConfigHolder getMySQLConfigHolder() {
        return state.mySql;
    }

    public static OracleConfigHolder getOracleConfigHolder() {
        return state.oracle;
    }

    public static SqlServerConfigHolder getSqlServerConfigHolder() {
        return state.sqlServer;
    }

    public static RedisConfigHolder getRedisConfigHolder() {
        return state.redis;
    }

    public static MongoConfigHolder getMongoConfigHolder() {
        return state.mongo;
    }

    public static ElasticsearchConfigHolder getEsConfigHolder() {
        return state.es;
    }

    public static TablestoreConfigHolder getTablestoreConfigHolder() {
        return state.tablestore;
    }

    /**
     * Parses the part (null: empty) and returns the action that makes it current.
     */
    public static Runnable prepare(JSONObject route) {
        // Parsed now; the Runnable only swaps the reference, so every getter sees the whole new
        // State at once.
        final State parsed = new State(route == null ? new JSONObject() : route);
        return new Runnable() {
            @Override
            public void run() {
                state = parsed;
            }
        };
    }

    private static final class State {
        private final boolean enableAgent;
        private final boolean enableDataCheck;
        private final MySqlConfigHolder mySql;
        private final OracleConfigHolder oracle;
        private final SqlServerConfigHolder sqlServer;
        private final RedisConfigHolder redis;
        private final MongoConfigHolder mongo;
        private final ElasticsearchConfigHolder es;
        private final TablestoreConfigHolder tablestore;

        private State(JSONObject route) {
            // getBooleanValue yields false for a missing key, so a configuration without
            // enableAgent turns routing off.
            this.enableAgent = route.getBooleanValue("enableAgent");
            this.enableDataCheck = route.getBooleanValue("enableDataCheck");
            this.mySql = new MySqlConfigHolder(route.getJSONArray("mysql"));
            this.oracle = new OracleConfigHolder(route.getJSONArray("oracle"));
            this.sqlServer = new SqlServerConfigHolder(route.getJSONArray("sqlServer"));
            this.redis = new RedisConfigHolder(route.getJSONArray("redis"));
            this.mongo = new MongoConfigHolder(route.getJSONArray("mongodb"));
            // Elasticsearch and tablestore are read as single objects rather than lists.
            this.es = new ElasticsearchConfigHolder(route.getJSONObject("elasticsearch"));
            this.tablestore = new TablestoreConfigHolder(route.getJSONObject("tablestore"));
        }
    }
}
