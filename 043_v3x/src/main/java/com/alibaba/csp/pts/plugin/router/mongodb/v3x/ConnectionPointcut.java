package com.alibaba.csp.pts.plugin.router.mongodb.v3x;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.AndMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.OrMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.ParameterMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

/**
 * Matches the named driver Connection type and its subclasses, outside bootstrap classes.
 */
public class ConnectionPointcut implements Pointcut {
	private final ClassMatcher classMatcher = new NameClassMatcher("com.mongodb.connection.Connection");

	/**
	 * These names should agree with the keys the handlers' parser registries use; an unmatched
	 * name reaches no parser. Of the command overloads only the one taking a SplittablePayload is
	 * matched: the others call it, and a call is routed once.
	 */
	private final MethodMatcher methodMatcher = new OrMethodMatcher()
			.or(new NameMethodMatcher("insert"))
			.or(new NameMethodMatcher("update"))
			.or(new NameMethodMatcher("delete"))
			.or(new AndMethodMatcher().and(new NameMethodMatcher("command")).and(new ParameterMethodMatcher(
					new String[] {"com.mongodb.connection.SplittablePayload"}, ParameterMethodMatcher.CONTAINS)))
			.or(new NameMethodMatcher("query"))
			.or(new NameMethodMatcher("getMore"));

	@Override
	public ClassMatcher getClassMatcher() {
		return classMatcher;
	}

	@Override
	public MethodMatcher getMethodMatcher() {
		return methodMatcher;
	}

	@Override
	public boolean isIncludeSubClasses() {
		return true;
	}

	@Override
	public boolean isIncludeBootstrap() {
		return false;
	}
}
