/*
 * Turns each intercepted call into a mock request when a configured method rule matches it, and
 * returns null otherwise. Rules are fetched by method name from the shared method config holder,
 * then filtered by parameter types and by class. Static calls have no target, so they compare the
 * declared class name exactly, while instance calls also accept subclasses of the rule's class.
 * The first matching rule in list order wins, and its class#method string becomes the request's
 * API name.
 */
package com.alibaba.csp.pts.plugin.router.method;

import com.alibaba.csp.pts.config.manager.MockConfigManager;
import com.alibaba.csp.pts.config.manager.holder.MethodConfigHolder;
import com.alibaba.csp.pts.model.config.mock.rule.MethodInvokeMockRule;
import com.alibaba.csp.pts.model.constants.RpcTypes;
import com.alibaba.csp.pts.plugin.common.mock.EnhancerMockHandler;
import com.alibaba.csp.pts.plugin.common.mock.provider.ClientMockRequest;
import com.alibaba.csp.pts.util.reflect.TypeUtil;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

import java.lang.reflect.Method;
import java.util.List;

import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class MethodMockEnhancerHandler extends EnhancerMockHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(MethodMockEnhancerHandler.class);

    @Override
    public boolean accept(InvokeEvent event) {
        // Every event is accepted here; the real filtering happens in createRequest, which yields
        // null when no rule matches.
        return true;
    }

    @Override
    protected ClientMockRequest createRequest(InvokeEvent event) {
        MethodInvokeMockRule mockRule;
        // A null target is treated as a static call, so only the event's class name can be
        // matched.
        if (event.getTarget() == null) {
            // static method
            mockRule = findMockRuleByClassName(event.getClassLoader(), event.getClassName(), event.getMethod());
        } else {
            mockRule = findMockRule(event.getClassLoader(), event.getTarget(), event.getMethod());
        }
        if (mockRule == null) {
            return null;
        }

        String rpcApi = MethodMockAdapter.getRpcApi(mockRule);

        return new ClientMockRequest(event, RpcTypes.JAVA_METHOD, rpcApi, mockRule);
    }

    private MethodInvokeMockRule findMockRule(ClassLoader classLoader, Object target, Method method) {
        MethodConfigHolder configHolder = MockConfigManager.getMethodConfigHolder();
        // Candidate rules are keyed only by method name; overloads and other classes sharing that
        // name are weeded out in the loop below.
        List<MethodInvokeMockRule> methodRules = configHolder.getMockRules(method.getName());
        if (methodRules == null || methodRules.isEmpty()) {
            return null;
        }

        for (MethodInvokeMockRule mockRule : methodRules) {
            if (!TypeUtil.isTypesMatch(classLoader, mockRule.getParameterTypes(), method.getParameterTypes())) {
                continue;
            }
            // include sub class
            if (!TypeUtil.isTypeMatch(classLoader, target.getClass(), mockRule.getClassName())) {
                continue;
            }
            return mockRule;
        }

        return null;
    }

    private MethodInvokeMockRule findMockRuleByClassName(ClassLoader classLoader, String className, Method method) {
        MethodConfigHolder configHolder = MockConfigManager.getMethodConfigHolder();
        List<MethodInvokeMockRule> methodRules = configHolder.getMockRules(method.getName());
        if (methodRules == null || methodRules.isEmpty()) {
            return null;
        }

        for (MethodInvokeMockRule mockRule : methodRules) {
            if (!TypeUtil.isTypesMatch(classLoader, mockRule.getParameterTypes(), method.getParameterTypes())) {
                continue;
            }
            // Plain string equality, so a rule naming a parent class does not match a static call
            // reported under a subclass name.
            if (!className.equals(mockRule.getClassName())) {
                continue;
            }
            return mockRule;
        }

        return null;
    }

}
