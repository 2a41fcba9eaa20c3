/*
 * Rewrites the index names of an intercepted Elasticsearch request according to the configured
 * route rule. beforeAdvice first enters a barrier keyed by thread and event id and requires the
 * REDIRECT test bag. It then picks a parser for the first method argument, runs optional
 * field-value checks, enforces strict routing and rewrites the argument in place. afterAdvice and
 * throwAdvice only leave the barrier that beforeAdvice entered.
 */
package com.alibaba.csp.pts.plugin.router.elasticsearch.v6x;

import com.alibaba.csp.pts.config.manager.RouteConfigManager;
import com.alibaba.csp.pts.config.manager.SystemConfigManager;
import com.alibaba.csp.pts.config.manager.holder.ElasticsearchConfigHolder;
import com.alibaba.csp.pts.model.config.route.BaseDataCheckRule;
import com.alibaba.csp.pts.model.config.route.elasticsearch.ElasticsearchDatabase;
import com.alibaba.csp.pts.model.exception.PtsBlockException;
import com.alibaba.csp.pts.plugin.common.elasticsearch.EsSecurityChecker;
import com.alibaba.csp.pts.plugin.common.elasticsearch.parser.RequestParser;
import com.alibaba.csp.pts.plugin.common.elasticsearch.parser.RequestParserHandler;
import com.alibaba.csp.pts.tracer.TestBagEnum;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.taobao.csp.ahas.service.bridge.aop.plugin.EnhancerBarrier;
import com.taobao.csp.ahas.service.bridge.aop.plugin.EnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

import java.util.List;
import java.util.Map;

import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class RestClientEnhancerRouterHandler implements EnhancerHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(RestClientEnhancerRouterHandler.class);

    /**
     * 针对一次具体的方法调用，保证之会进行一次切面逻辑的模板处理
     */
    private EnhancerBarrier barrier = new EnhancerBarrier();

    @Override
    public boolean accept(InvokeEvent event) {
        // Every event the pointcut matches is handled, and all filtering happens inside
        // beforeAdvice.
        return true;
    }

    @Override
    public void beforeAdvice(InvokeEvent event) {
        Thread thread = Thread.currentThread();

        // When the barrier refuses entry for this thread and event id, the request is left
        // untouched.
        if (!barrier.tryEnter(thread, event.getId())) {
            return;
        }

        ElasticsearchConfigHolder esConfigHolder = RouteConfigManager.getEsConfigHolder();

        Object routeRule = esConfigHolder.getRouteRule();
        // Only traffic carrying the REDIRECT test bag is rewritten; other requests pass through
        // unchanged, even though the rule has already been read.
        if (!TracerFactory.getTracer().hasTestBag(TestBagEnum.REDIRECT)) {
            return;
        }

        // The parser is chosen from the runtime type of the first argument. An unsupported type is
        // logged at warn level and passed through unmodified.
        RequestParser parser = RequestParserHandler.getRequestParser(event.getMethodArg(0));
        if (parser == null) {
            LOGGER.warn("this operation is not supported, {}", event.getMethodArg(0).getClass());
            return;
        }

        // The check runs before the strict-mode test, so field values are checked even when no
        // route rule is configured.
        doSecurityCheck(event, parser);


        // In strict routing mode, a missing route rule blocks the call with PtsBlockException
        // instead of letting it proceed.
        if (SystemConfigManager.isInStrictRoutingMode() && routeRule == null) {
            throw new PtsBlockException("strict mode, database not configured , elasticsearch");
        }

        // Mutates the first argument in place, so the intercepted call goes on with the rewritten
        // request.
        parser.replaceIndexNames(routeRule, event.getMethodArg(0));
    }

    private void doSecurityCheck(InvokeEvent event, RequestParser parser) {
        // Each step below returns without checking when data checking is off, the request yields
        // no field values, or no database or rules are configured.
        if (!RouteConfigManager.enableDataCheck()) {
            LOGGER.debug("elasticsearch data check is disabled.");
            return;
        }

        Map<String, Object> fieldValues = parser.getFieldValues(event.getMethodArg(0));
        if (fieldValues == null || fieldValues.isEmpty()) {
            return;
        }

        ElasticsearchConfigHolder configHolder = RouteConfigManager.getEsConfigHolder();
        ElasticsearchDatabase database = configHolder.getDatabase();
        if (database == null) {
            return;
        }

        List<BaseDataCheckRule> checkRules = database.getDataCheckRules();
        if (checkRules == null || checkRules.isEmpty()) {
            return;
        }

        EsSecurityChecker.check(fieldValues, checkRules);
    }

    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) {
        Thread thread = Thread.currentThread();

        // The exit must pair with the entry made in beforeAdvice for the same thread and event id.
        // No post-processing follows it.
        if (!barrier.tryExit(thread, event.getId())) {
            return;
        }


    }

    @Override
    public void throwAdvice(InvokeEvent event, Throwable throwable) {
        Thread thread = Thread.currentThread();

        // Failed calls also leave the barrier, keeping entry and exit paired for this thread.
        if (!barrier.tryExit(thread, event.getId())) {
            return;
        }
    }

}
