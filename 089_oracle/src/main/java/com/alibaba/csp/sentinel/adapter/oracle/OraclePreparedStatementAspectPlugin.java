/*
 * Registers Oracle prepared-statement interception as a Sentinel plugin by pairing a pointcut,
 * which picks the driver method, with an enhancer, which wraps each call. It is active only when
 * the db plugin property is set, since matchIfMissing is false.
 */
package com.alibaba.csp.sentinel.adapter.oracle;

import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AbstractSentinelPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

@EnableOnProperty(value = "ahas.sentinel.agent.plugin.db.enabled", group = "ahas.sentinel.agent.plugin.group.enabled", matchIfMissing = false)
public class OraclePreparedStatementAspectPlugin extends AbstractSentinelPlugin {

    private final Pointcut pointcut = new OraclePreparedStatementPointcut();
    private final Enhancer enhancer = new OraclePreparedStatementEnhancer();

    @Override
    public Pointcut getPointcut() {
        return pointcut;
    }

    @Override
    public Enhancer getEnhancer() {
        return enhancer;
    }

}
