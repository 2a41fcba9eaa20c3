/*
 * Before a matched DruidDataSource method runs, appends the tracing, security check and shadow
 * table filters to the data source's proxy filter list, creating the list if none exists. A
 * contains check before each add stops repeated calls from adding the same filter twice. The after
 * and throw hooks do nothing.
 */
package com.alibaba.csp.pts.plugin.initializer.druid.v1x;

import com.alibaba.csp.pts.config.manager.SystemConfigManager;
import com.alibaba.csp.pts.plugin.common.druid.DruidSecurityCheckFilter;
import com.alibaba.csp.pts.plugin.common.druid.DruidShadowTableFilter;
import com.alibaba.csp.pts.plugin.common.druid.DruidTracingFilter;
import com.alibaba.druid.filter.Filter;
import com.alibaba.druid.pool.DruidDataSource;
import com.taobao.csp.ahas.service.bridge.aop.plugin.EnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class DruidDataSourceEnhancerInitHandler implements EnhancerHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(DruidDataSourceEnhancerInitHandler.class);

    /**
     * These come from getInstance, so every data source receives the same filter objects, and the
     * contains checks below find any added on an earlier call.
     */
    private DruidTracingFilter    tracingFilter = DruidTracingFilter.getInstance();
    private DruidSecurityCheckFilter securityCheckFilter = DruidSecurityCheckFilter.getInstance();
    private DruidShadowTableFilter shadowTableFilter = DruidShadowTableFilter.getInstance();
    @Override
    public boolean accept(InvokeEvent event) {
        // Every event is handled, and the choice of target is left to the pointcut.
        return true;
    }

    @Override
    public void beforeAdvice(InvokeEvent event) {
        DruidDataSource dataSource = (DruidDataSource) event.getTarget();
        // Locking the data source makes each check-then-add a single step, so two threads advising
        // the same instance cannot both add one filter.
        synchronized (dataSource) {
            List<Filter> filters = dataSource.getProxyFilters();
            if (filters == null) {
                filters = new CopyOnWriteArrayList<Filter>();
                dataSource.setProxyFilters(filters);
                // Reads the list again so the adds below go to whatever list the data source holds
                // after the setter, not only to the local object.
                filters = dataSource.getProxyFilters();
            }

            // When the configured tracing provider equals this literal, only the tracing filter is
            // skipped, and the security and shadow table filters are still added.
            if ("arms".equals(SystemConfigManager.getTracingProvider())) {
                LOGGER.warn("tracing provider is arms, skip add druid tracing filter.");
            } else if (!filters.contains(tracingFilter)){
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
    }

    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) {

    }

    @Override
    public void throwAdvice(InvokeEvent event, Throwable throwable) {

    }
}
