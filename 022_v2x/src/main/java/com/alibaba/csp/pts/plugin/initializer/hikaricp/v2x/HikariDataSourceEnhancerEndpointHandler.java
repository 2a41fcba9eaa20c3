/*
 * After each intercepted getConnection returns, tags the returned connection with the data
 * source's JDBC URL through PTSFieldAccessor. The before advice and throw advice do nothing.
 */
package com.alibaba.csp.pts.plugin.initializer.hikaricp.v2x;

import com.taobao.csp.ahas.service.bridge.aop.field.PTSFieldAccessor;
import com.taobao.csp.ahas.service.bridge.aop.plugin.EnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;
import com.zaxxer.hikari.HikariDataSource;

import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class HikariDataSourceEnhancerEndpointHandler implements EnhancerHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(HikariDataSourceEnhancerEndpointHandler.class);

    @Override
    public boolean accept(InvokeEvent event) {
        return true;
    }

    @Override
    public void beforeAdvice(InvokeEvent event) {

    }

    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) {
        // A null result has nothing to tag, so it is skipped.
        if (returnValue == null) {
            return;
        }
        // The cast relies on the pointcut matching only HikariDataSource and its subclasses. A
        // data source without a configured URL passes null on unchanged.
        HikariDataSource target = (HikariDataSource) event.getTarget();
        String jdbcUrl = target.getJdbcUrl();

        PTSFieldAccessor.setFieldValue(returnValue, jdbcUrl);
    }

    @Override
    public void throwAdvice(InvokeEvent event, Throwable throwable) {
    }
}
