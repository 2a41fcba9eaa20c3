package com.alibaba.csp.ahas.sentinel.gateway.sc.condition;

import com.alibaba.csp.ahas.sentinel.condition.AgentNotExistCondition;

import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;

import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;
import org.springframework.core.type.ClassMetadata;

/**
 * AGENT不存在时启用；AGENT存在时，只在AGENT自己带入了此 starter 时启用
 * <p>
 * The agent's gateway plugin adds its copy of this starter, plugins/sentinel/&lt;jar&gt; unpacked from the
 * agent jar, to the application's class loader: the annotated configuration then guards the routes,
 * whether its class comes from that copy or from the application's own.
 */
public class AgentNotExistOrAgentStarterCondition extends AgentNotExistCondition {

	private static final String AGENT_STARTER_JAR = "/plugins/sentinel/sentinel-springcloudgateway-starter-adapter-1.0.0.jar!/";

	@Override
	public boolean matches(ConditionContext conditionContext, AnnotatedTypeMetadata annotatedTypeMetadata) {
		return super.matches(conditionContext, annotatedTypeMetadata)
				|| (annotatedTypeMetadata instanceof ClassMetadata && broughtInByAgent(conditionContext.getClassLoader(),
				((ClassMetadata) annotatedTypeMetadata).getClassName()));
	}

	private static boolean broughtInByAgent(ClassLoader classLoader, String className) {
		if (classLoader == null) {
			return false;
		}
		try {
			Enumeration<URL> urls = classLoader.getResources(className.replace('.', '/') + ".class");
			while (urls.hasMoreElements()) {
				if (urls.nextElement().toString().contains(AGENT_STARTER_JAR)) {
					return true;
				}
			}
		} catch (IOException e) {
			// unreadable: not the agent's copy
		}
		return false;
	}
}
