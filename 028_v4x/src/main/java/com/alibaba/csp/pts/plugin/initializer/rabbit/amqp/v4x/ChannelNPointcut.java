/*
 * Matches ChannelN and its subclasses, but not bootstrap classes. Within them it matches only the
 * basicConsume overload with a fixed seven-type parameter list, so the handler can rely on fixed
 * argument positions.
 */
package com.alibaba.csp.pts.plugin.initializer.rabbit.amqp.v4x;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.AndMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.ParameterMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

/**
 * <p>
 * 切面处理
 */
public class ChannelNPointcut implements Pointcut {
	private final ClassMatcher classMatcher = new NameClassMatcher("com.rabbitmq.client.impl.ChannelN");
	/**
	 * Both matchers must pass. The parameter types run String, boolean, String, boolean, boolean,
	 * Map, Consumer, which puts the queue at index 0 and the consumer at index 6.
	 */
	private final MethodMatcher methodMatcher = new AndMethodMatcher()
			.and(new NameMethodMatcher("basicConsume"))
			.and(new ParameterMethodMatcher(new String[] {
					"java.lang.String", boolean.class.getName(), "java.lang.String",
					boolean.class.getName(), boolean.class.getName(), "java.util.Map", "com.rabbitmq.client.Consumer"
			}, 0));

	@Override
	public ClassMatcher getClassMatcher() {
		return this.classMatcher;
	}

	@Override
	public MethodMatcher getMethodMatcher() {
		return this.methodMatcher;
	}

	@Override
	public boolean isIncludeSubClasses() {
		// True lets classes that extend ChannelN match as well.
		return true;
	}

	@Override
	public boolean isIncludeBootstrap() {
		// False leaves classes loaded by the bootstrap loader unmatched.
		return false;
	}
}
