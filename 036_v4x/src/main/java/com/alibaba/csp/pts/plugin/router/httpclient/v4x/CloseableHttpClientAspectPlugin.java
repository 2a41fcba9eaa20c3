/*
 * Registers a Router-type aspect plugin that pairs the CloseableHttpClient pointcut with its
 * enhancer. Both parts are built once with each plugin instance and handed back unchanged by every
 * getter, so the same matcher and handler serve all intercepted calls.
 */
package com.alibaba.csp.pts.plugin.router.httpclient.v4x;

import com.taobao.csp.ahas.service.bridge.annotation.Order;
import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

@Order(30)
@EnableOnProperty( value = "pts.agent.httpclient4.plugin.enabled", matchIfMissing = true )
public class CloseableHttpClientAspectPlugin implements AspectPlugin{

	private final Pointcut pointcut = new CloseableHttpClientPointcut();
	
	private final Enhancer enhancer = new CloseableHttpClientEnhancer();

	@Override
	public PluginType getType() {
		return PluginType.Router;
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
