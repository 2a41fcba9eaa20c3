/*
 * Selects doExecute(HttpHost, HttpRequest, HttpContext) on CloseableHttpClient and its subclasses,
 * leaving out classes from the bootstrap loader. The mock handler reads the method arguments by
 * these positions.
 */
package com.alibaba.csp.pts.plugin.router.httpclient.v4x;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.AndMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.ParameterMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

public class CloseableHttpClientPointcut implements Pointcut{

	private final ClassMatcher classMatcher = new NameClassMatcher(
			"org.apache.http.impl.client.CloseableHttpClient");

	/**
	 * Both matchers must pass, so a doExecute overload with other parameter types is not
	 * intercepted.
	 */
	private final MethodMatcher methodMatcher = new AndMethodMatcher()
			.and(new NameMethodMatcher("doExecute"))
			.and(new ParameterMethodMatcher(new String[]{"org.apache.http.HttpHost","org.apache.http.HttpRequest","org.apache.http.protocol.HttpContext"}, 0));

	@Override
	public ClassMatcher getClassMatcher() {
		return classMatcher;
	}

	@Override
	public MethodMatcher getMethodMatcher() {
		return methodMatcher;
	}

	/**
	 * Subclasses are included because the matched class is abstract and concrete clients extend
	 * it.
	 */
	@Override
	public boolean isIncludeSubClasses() {
		return true;
	}

	@Override
	public boolean isIncludeBootstrap() {
		return false;
	}

}
