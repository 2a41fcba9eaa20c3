/*
 * Enhancer whose advice is carried out by the mock handler class, which it names as a string.
 */
package com.alibaba.csp.pts.plugin.router.httpclient.v4x;

import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancerHandler;

public class CloseableHttpClientEnhancer extends DefaultEnhancer{

	public CloseableHttpClientEnhancer() {
		// The handler is named by its fully qualified class name, so renaming or moving that class
		// means updating this string.
		super(new DefaultEnhancerHandler(
				"com.alibaba.csp.pts.plugin.router.httpclient.v4x.CloseableHttpClientEnhancerMockHandler"));
	}

}
