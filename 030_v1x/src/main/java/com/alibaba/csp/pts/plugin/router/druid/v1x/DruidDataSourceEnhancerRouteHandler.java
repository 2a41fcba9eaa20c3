/*
 * Runs before an intercepted DruidDataSource getConnection call and, for traffic carrying the
 * redirect test bag, answers it with a connection from a shadow pool. beforeAdvice checks the
 * tracer first. In strict routing mode it then blocks URLs that have no rule. When both shadow
 * database and shadow instance are enabled, it prefers shadow database. Each helper gets the
 * matching pool from DruidShadowConnectionCache and borrows a connection. It then throws a
 * return-immediately interrupt carrying that connection, and any other failure becomes a
 * throws-immediately interrupt.
 */
package com.alibaba.csp.pts.plugin.router.druid.v1x;

import com.alibaba.csp.pts.config.manager.SystemConfigManager;
import com.alibaba.csp.pts.model.config.route.BaseDataRouteRule;
import com.alibaba.csp.pts.model.exception.PtsBlockException;
import com.alibaba.csp.pts.plugin.common.jdbc.JdbcRouteRuleCache;
import com.alibaba.csp.pts.tracer.TestBagEnum;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.druid.pool.DruidPooledConnection;
import com.taobao.csp.ahas.service.bridge.aop.plugin.EnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;
import com.taobao.csp.ahas.service.bridge.exception.InterruptProcessException;

import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class DruidDataSourceEnhancerRouteHandler implements EnhancerHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(DruidDataSourceEnhancerRouteHandler.class);


    @Override
    public boolean accept(InvokeEvent invokeEvent) {
        return true;
    }

    @Override
    public void beforeAdvice(InvokeEvent invokeEvent) throws InterruptProcessException {
        // Calls without the redirect test bag return at once, so they are served by the original
        // pool.
        if (!TracerFactory.getTracer().hasTestBag(TestBagEnum.REDIRECT)) {
            return;
        }

        // The target is the intercepted data source itself, and its raw JDBC URL is the key for
        // every rule lookup below.
        String jdbcUrl = ((DruidDataSource) invokeEvent.getTarget()).getRawJdbcUrl();

        // 严格路由模式下判断数据库是否配置了路由规则
        if (SystemConfigManager.isInStrictRoutingMode()) {
            BaseDataRouteRule sqlRouteRule = JdbcRouteRuleCache.getInstance().getSqlRouteRule(jdbcUrl);
            if (sqlRouteRule == null) {
                // This is thrown as is, not wrapped through throwThrowsImmediately as the helpers'
                // failures are.
                throw new PtsBlockException("strict mode, database not configured " + jdbcUrl);
            }
        }

        if (!JdbcRouteRuleCache.getInstance().isShadowDatabaseEnabled(jdbcUrl)
                && !JdbcRouteRuleCache.getInstance().isShadowInstanceEnabled(jdbcUrl)) {
            return;
        }

        // Shadow database wins when both flags are set, so the else branch runs only when shadow
        // instance alone is enabled.
        if (JdbcRouteRuleCache.getInstance().isShadowDatabaseEnabled(jdbcUrl)) {
            processShadowDataBase(invokeEvent);
        } else if (JdbcRouteRuleCache.getInstance().isShadowInstanceEnabled(jdbcUrl)) {
            processShadowInstance(invokeEvent);
        }
    }

    /**
     * Left empty, because all routing happens in beforeAdvice.
     */
    @Override
    public void afterAdvice(InvokeEvent invokeEvent, Object returnValue) {

    }

    @Override
    public void throwAdvice(InvokeEvent invokeEvent, Throwable throwable) {

    }

    private void processShadowInstance(InvokeEvent invokeEvent) throws InterruptProcessException {
        try {
            DruidDataSource originDataSource = (DruidDataSource) invokeEvent.getTarget();
            DruidDataSource dataSource = DruidShadowConnectionCache.getInstance().getShadowInstance(originDataSource);
            DruidPooledConnection connection = dataSource.getConnection();
            // This throw hands the shadow connection back as the call's result. The catch just
            // below rethrows it unchanged so it is not treated as a failure.
            InterruptProcessException.throwReturnImmediately(connection);
        } catch (InterruptProcessException e) {
            throw e;
        } catch (Throwable e) {
            LOGGER.error(e.getMessage(), e);
            // Any other error, such as a null shadow pool or a failed borrow, is logged. It is
            // then turned into an interrupt carrying a PtsBlockException with the cause attached.
            InterruptProcessException.throwThrowsImmediately(new PtsBlockException("get connection failed.", e));
        }
    }

    /**
     * Follows the same flow as processShadowInstance, but asks the cache for the shadow-database
     * pool instead.
     */
    private void processShadowDataBase(InvokeEvent invokeEvent) throws InterruptProcessException {
        try {
            DruidDataSource originDataSource = (DruidDataSource) invokeEvent.getTarget();
            DruidDataSource dataSource = DruidShadowConnectionCache.getInstance().getShadowDataSource(originDataSource);
            DruidPooledConnection connection = dataSource.getConnection();
            InterruptProcessException.throwReturnImmediately(connection);
        } catch (InterruptProcessException e) {
            throw e;
        } catch (Throwable e) {
            LOGGER.error(e.getMessage(), e);
            InterruptProcessException.throwThrowsImmediately(new PtsBlockException("get connection failed.", e));
        }
    }
}
