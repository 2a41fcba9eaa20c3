/*
 * Acts on a MongoDB connection call before it runs. It picks a parser by method name, reads the
 * target database and collection, and runs the configured data-check rules against the call's BSON
 * arguments. For calls carrying the REDIRECT test bag it also rewrites the database to the one in
 * the matching route rule. Redirect traffic is blocked with PtsBlockException when the database or
 * collection cannot be parsed, or when strict routing mode finds no route rule. The parser
 * registry is filled once in the constructor and only read afterwards.
 */
package com.alibaba.csp.pts.plugin.router.mongodb.v3x;

import com.alibaba.csp.pts.config.manager.RouteConfigManager;
import com.alibaba.csp.pts.config.manager.SystemConfigManager;
import com.alibaba.csp.pts.config.manager.holder.MongoConfigHolder;
import com.alibaba.csp.pts.model.config.route.BaseDataCheckRule;
import com.alibaba.csp.pts.model.config.route.mongodb.route.MongoDatabaseRouteRule;
import com.alibaba.csp.pts.model.exception.PtsBlockException;
import com.alibaba.csp.pts.plugin.common.mongo.MongoSecurityChecker;
import com.alibaba.csp.pts.plugin.router.mongodb.v3x.parser.CommandParser;
import com.alibaba.csp.pts.plugin.router.mongodb.v3x.parser.CustomCommandParser;
import com.alibaba.csp.pts.plugin.router.mongodb.v3x.parser.DeleteCommandParser;
import com.alibaba.csp.pts.plugin.router.mongodb.v3x.parser.GetMoreCommandParser;
import com.alibaba.csp.pts.plugin.router.mongodb.v3x.parser.InsertCommandParser;
import com.alibaba.csp.pts.plugin.router.mongodb.v3x.parser.QueryCommandParser;
import com.alibaba.csp.pts.plugin.router.mongodb.v3x.parser.UpdateCommandParser;
import com.alibaba.csp.pts.tracer.TestBagEnum;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.mongodb.connection.SplittablePayload;
import com.taobao.csp.ahas.service.bridge.aop.plugin.EnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bson.BsonDocument;

import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class ConnectionEnhancerRouteHandler implements EnhancerHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConnectionEnhancerRouteHandler.class);
    /**
     * Keyed by each parser's command name; beforeAdvice looks it up by the intercepted method
     * name, so a method with no matching parser is left untouched.
     */
    private Map<String, CommandParser> registry = new ConcurrentHashMap<>();
    private static final String DB_ADMIN = "admin";

    public ConnectionEnhancerRouteHandler() {
        registry.put(InsertCommandParser.INSTANCE.getCommand(), InsertCommandParser.INSTANCE);
        registry.put(DeleteCommandParser.INSTANCE.getCommand(), DeleteCommandParser.INSTANCE);
        registry.put(UpdateCommandParser.INSTANCE.getCommand(), UpdateCommandParser.INSTANCE);
        registry.put(QueryCommandParser.INSTANCE.getCommand(), QueryCommandParser.INSTANCE);
        registry.put(GetMoreCommandParser.INSTANCE.getCommand(), GetMoreCommandParser.INSTANCE);
        registry.put(CustomCommandParser.INSTANCE.getCommand(), CustomCommandParser.INSTANCE);
    }

    @Override
    public boolean accept(InvokeEvent event) {
        // A first argument equal to "admin" is taken as the database, and such calls are skipped
        // entirely. Calls with no arguments are accepted.
        if (event.getMethodArgs() != null && event.getMethodArgs().length > 0
                && DB_ADMIN.equals(event.getMethodArg(0))) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void beforeAdvice(InvokeEvent event) {
        // Nothing below applies unless data checking is enabled or the call carries the REDIRECT
        // test bag.
        if (!RouteConfigManager.enableDataCheck() && !TracerFactory.getTracer().hasTestBag(TestBagEnum.REDIRECT)) {
            return;
        }
        CommandParser parser = registry.get(event.getMethodName());
        if (parser == null) {
            return;
        }
        String database = parser.getDatabase(event.getMethodArgs());
        // A missing database is fatal only for redirect traffic, since it could not be rerouted.
        // Calls that are only data-checked simply pass through unchecked.
        if (database == null || database.isEmpty()) {
            if (TracerFactory.getTracer().hasTestBag(TestBagEnum.REDIRECT)) {
                throw new PtsBlockException("database parse failed.");
            }
            return;
        }
        String collection = parser.getCollection(event.getMethodArgs());
        if (collection == null || collection.isEmpty()) {
            if (TracerFactory.getTracer().hasTestBag(TestBagEnum.REDIRECT)) {
                throw new PtsBlockException("collection parse failed.");
            }
            return;
        }
        // The data check runs for redirect and non-redirect calls alike, and before any rewrite,
        // so its rules are looked up under the original database name.
        doSecurityCheck(event, database, collection);
        if (!TracerFactory.getTracer().hasTestBag(TestBagEnum.REDIRECT)) {
            return;
        }

        /* 对命令中的路由数据库进行调整 */
        MongoConfigHolder configHolder = RouteConfigManager.getMongoConfigHolder();
        // The rule is looked up by the original database. With no rule and no strict mode, the
        // call proceeds against its original database.
        MongoDatabaseRouteRule routeRule = configHolder.getRouteRule(database,
                MongoDatabaseRouteRule.class);

        if (routeRule == null) {
            if (SystemConfigManager.isInStrictRoutingMode()) {
                throw new PtsBlockException("strict mode, database not configured "
                        + database + "." + collection);
            }
        } else {
            // The parser writes the routed database back into the method arguments, so the
            // intercepted call itself goes to the route rule's database.
            parser.updateDatabase(event.getMethodArgs(), routeRule.getDatabase());
        }
    }

    private void doSecurityCheck(InvokeEvent event, String database, String collection) {
        if (!RouteConfigManager.enableDataCheck()) {
            LOGGER.debug("mongoDB data check is disabled.");
            return;
        }

        MongoConfigHolder configHolder = RouteConfigManager.getMongoConfigHolder();

        List<BaseDataCheckRule> rules = configHolder.getCheckRules(database);

        // A database with no check rules needs no inspection.
        if (rules == null || rules.isEmpty()) {
            return;
        }

        Object[] methodArgs = event.getMethodArgs();
        // Every argument is scanned. Null arguments are skipped, a payload argument has its inner
        // payload checked, a BsonDocument is checked directly, and any other type is ignored.
        for (int i = 0; i < methodArgs.length; i++) {
            Object methodArg = methodArgs[i];
            if (methodArg == null) {
                continue;
            }
            if (methodArg.getClass().isAssignableFrom(SplittablePayload.class)) {
                MongoSecurityChecker.check(((SplittablePayload) methodArg).getPayload(),
                        collection, rules);
            } else if (methodArg instanceof BsonDocument) {
                MongoSecurityChecker.check((BsonDocument) methodArg, collection, rules);
            }
        }
    }

    /**
     * All routing and checking happens before the call, so there is nothing to undo afterwards.
     */
    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) {
        //empty
    }

    /**
     * An exception from the connection call passes through without any routing cleanup.
     */
    @Override
    public void throwAdvice(InvokeEvent event, Throwable throwable) {
        //empty
    }
}
