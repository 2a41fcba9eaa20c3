/*
 * Before each intercepted SyncClient call, this may check the request against the configured
 * data-check rules. For calls carrying the REDIRECT test bag, it rewrites the request's table name
 * from the Tablestore route rule. Both steps use one parser chosen for the request type and one
 * config holder. When both apply, the check runs first and sees the table name before the rewrite.
 */
package com.alibaba.csp.pts.plugin.router.tablestore.v5x;

import com.alibaba.csp.pts.config.manager.RouteConfigManager;
import com.alibaba.csp.pts.config.manager.holder.TablestoreConfigHolder;
import com.alibaba.csp.pts.model.config.route.BaseDataCheckRule;
import com.alibaba.csp.pts.model.config.route.tablestore.route.TablestoreTableRouteRule;
import com.alibaba.csp.pts.plugin.common.tablestore.parser.BaseRequestParser;
import com.alibaba.csp.pts.plugin.common.tablestore.parser.RequestParser;
import com.alibaba.csp.pts.tracer.TestBagEnum;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alicloud.openservices.tablestore.model.Request;
import com.taobao.csp.ahas.service.bridge.aop.plugin.EnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

import java.util.List;

import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class SyncClientEnhancerRouteHandler implements EnhancerHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(SyncClientEnhancerRouteHandler.class);

    @Override
    public boolean accept(InvokeEvent event) {
        // Accepts every event; the filtering happens inside beforeAdvice.
        return true;
    }

    @Override
    public void beforeAdvice(InvokeEvent event) {
        // Exits early when neither data checking nor redirect applies, so ordinary traffic is
        // never cast or parsed.
        if (!RouteConfigManager.enableDataCheck() && !TracerFactory.getTracer().hasTestBag(TestBagEnum.REDIRECT)) {
            return;
        }

        // Every matched method is assumed to take a Tablestore Request as its first argument.
        Request request = (Request) event.getMethodArg(0);
        TablestoreConfigHolder configHolder = RouteConfigManager.getTablestoreConfigHolder();

        RequestParser parser = BaseRequestParser.getRequestParser(request);

        if (RouteConfigManager.enableDataCheck()) {
            List<BaseDataCheckRule> rule = configHolder.getCheckRules();
            // Missing check rules or no parser skips only the check; the redirect step below
            // still runs.
            if (rule != null && parser != null) {
                parser.checkData(rule, request);
            }
        }

        if (!TracerFactory.getTracer().hasTestBag(TestBagEnum.REDIRECT)) {
            return;
        }

        // A missing route rule or an unsupported request type leaves the request as it was.
        TablestoreTableRouteRule routeRule = (TablestoreTableRouteRule) configHolder.getRouteRule(TablestoreTableRouteRule.class);
        if (routeRule == null || parser == null) {
            return;
        }

        // This runs in before-advice, so the rewrite happens before the real client call proceeds.
        parser.replaceTableName(routeRule, request);
    }

    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) {

    }

    @Override
    public void throwAdvice(InvokeEvent event, Throwable throwable) {

    }

}
