/*
 * Supplies the advice by passing ChannelNEnhancerQueueHandler to DefaultEnhancerHandler by its
 * fully qualified name as a string, not as a class reference.
 */
package com.alibaba.csp.pts.plugin.initializer.rabbit.amqp.v4x;

import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancerHandler;

public class ChannelNEnhancer extends DefaultEnhancer {

	public ChannelNEnhancer() {
		super(new DefaultEnhancerHandler("com.alibaba.csp.pts.plugin.initializer.rabbit.amqp.v4x.ChannelNEnhancerQueueHandler"));
	}
}
