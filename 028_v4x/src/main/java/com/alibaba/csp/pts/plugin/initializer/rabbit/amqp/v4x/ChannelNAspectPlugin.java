/*
 * Registers an initializer aspect that pairs ChannelNPointcut, which picks the method to
 * intercept, with ChannelNEnhancer, which runs the advice. Because matchIfMissing is false, it is
 * active only when pts.agent.rabbit.plugin.enabled is set.
 */
package com.alibaba.csp.pts.plugin.initializer.rabbit.amqp.v4x;

import com.taobao.csp.ahas.service.bridge.annotation.Order;
import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

/**
 * @Description: rabbit-client 4.x版本支持
 */
@Order(value = 10)
@EnableOnProperty(value = "pts.agent.rabbit.plugin.enabled", matchIfMissing = false)
public class ChannelNAspectPlugin implements AspectPlugin {
	/**
	 * Both collaborators are built once per plugin instance, so every getter call returns the same
	 * objects.
	 */
	private final Pointcut pointcut = new ChannelNPointcut();
	private final Enhancer enhancer = new ChannelNEnhancer();

	@Override
	public PluginType getType() {
		return PluginType.Initializer;
	}

	@Override
	public Pointcut getPointcut() {
		return this.pointcut;
	}

	@Override
	public Enhancer getEnhancer() {
		return this.enhancer;
	}
}
