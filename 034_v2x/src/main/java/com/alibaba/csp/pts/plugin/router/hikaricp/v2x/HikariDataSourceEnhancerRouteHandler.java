/*
 * Intercepts HikariDataSource.getConnection for requests that carry the REDIRECT test bag. In
 * strict routing mode, a pool whose JDBC URL has no route rule is blocked. When shadowing is
 * enabled for the URL, the original pool is bypassed: the call returns a connection from the
 * cached shadow pool, with the shadow URL attached through PTSFieldAccessor. Any other call
 * proceeds to the real pool unchanged.
 */
package com.alibaba.csp.pts.plugin.router.hikaricp.v2x;

import com.alibaba.csp.pts.config.manager.SystemConfigManager;
import com.alibaba.csp.pts.model.config.route.BaseDataRouteRule;
import com.alibaba.csp.pts.model.exception.PtsBlockException;
import com.alibaba.csp.pts.plugin.common.jdbc.JdbcRouteRuleCache;
import com.alibaba.csp.pts.tracer.TestBagEnum;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.taobao.csp.ahas.service.bridge.aop.field.PTSFieldAccessor;
import com.taobao.csp.ahas.service.bridge.aop.plugin.EnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;
import com.taobao.csp.ahas.service.bridge.exception.InterruptProcessException;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;

import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class HikariDataSourceEnhancerRouteHandler implements EnhancerHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(HikariDataSourceEnhancerRouteHandler.class);

    @Override
    public boolean accept(InvokeEvent invokeEvent) {
        // Accepts every matched event; all filtering is done inside beforeAdvice.
        return true;
    }

    @Override
    public void beforeAdvice(InvokeEvent invokeEvent) throws InterruptProcessException {
        // Only traffic marked with the REDIRECT test bag is rerouted; other calls reach the
        // original pool untouched.
        if (!TracerFactory.getTracer().hasTestBag(TestBagEnum.REDIRECT)) {
            return;
        }

        HikariDataSource originDataSource = (HikariDataSource) invokeEvent.getTarget();

        String jdbcUrl = originDataSource.getJdbcUrl();
        // The strict check runs before the shadow-enabled check, so an unconfigured URL is blocked
        // even if shadowing would otherwise be skipped.
        if (SystemConfigManager.isInStrictRoutingMode()) {
            BaseDataRouteRule rule = JdbcRouteRuleCache.getInstance().getSqlRouteRule(jdbcUrl);
            if (rule == null) {
                // 严格模式，数据库未配置
                throw new PtsBlockException("strict mode, database not configured " + jdbcUrl);
            }
        }

        if (!JdbcRouteRuleCache.getInstance().isShadowDatabaseEnabled(jdbcUrl)) {
            return;
        }

        try {
            HikariDataSource dataSource = HikariShadowConnectionCache.getInstance().getShadowDataSource(originDataSource);
            Connection connection = dataSource.getConnection();

            // 将影子库地址附加到连接上
            PTSFieldAccessor.setFieldValue(connection, dataSource.getJdbcUrl());
            // Ends the intercepted getConnection early, handing the shadow connection back as its
            // return value instead of running the original method.
            InterruptProcessException.throwReturnImmediately(connection);
        } catch (InterruptProcessException interruptProcessException) {
            throw interruptProcessException;
        } catch (Throwable throwable) {
            LOGGER.error(throwable.getMessage(), throwable);
            // Any other failure, such as a blocked route rule during shadow pool creation or a
            // connection error, is logged and reaches the caller as a PtsBlockException thrown
            // from getConnection.
            InterruptProcessException.throwThrowsImmediately(new PtsBlockException("get connection failed.", throwable));
        }
    }

    @Override
    public void afterAdvice(InvokeEvent invokeEvent, Object o) {

    }

    @Override
    public void throwAdvice(InvokeEvent invokeEvent, Throwable throwable) {

    }
}
