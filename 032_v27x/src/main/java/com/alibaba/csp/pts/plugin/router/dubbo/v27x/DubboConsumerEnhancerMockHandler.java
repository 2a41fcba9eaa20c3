/*
 * Decides, for each intercepted call to a Dubbo consumer proxy's invoke handler, whether a
 * configured client mock rule applies, and if so builds the mock request. accept drops the Object
 * methods. createRequest then splits on whether the proxy is a GenericService. Generic calls match
 * a rule by method name, by the parameter type names as strings and by the service interface taken
 * from the target's invoker URL. Typed calls match by method name, by parameter types and by
 * declaring class, resolved through the event's class loader. createRequest returns null when no
 * rule matches.
 */
package com.alibaba.csp.pts.plugin.router.dubbo.v27x;

import com.alibaba.csp.pts.config.manager.MockConfigManager;
import com.alibaba.csp.pts.config.manager.holder.DubboConfigHolder;
import com.alibaba.csp.pts.model.config.mock.rule.DubboClientMockRule;
import com.alibaba.csp.pts.model.constants.RpcTypes;
import com.alibaba.csp.pts.model.exception.PtsUnknownException;
import com.alibaba.csp.pts.plugin.common.mock.EnhancerMockHandler;
import com.alibaba.csp.pts.plugin.common.mock.provider.ClientMockRequest;
import com.alibaba.csp.pts.util.lang.ArrayUtil;
import com.alibaba.csp.pts.util.reflect.ReflectUtil;
import com.alibaba.csp.pts.util.reflect.TypeUtil;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;
import com.taobao.csp.third.org.apache.commons.lang3.StringUtils;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.service.GenericService;

import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class DubboConsumerEnhancerMockHandler extends EnhancerMockHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(DubboConsumerEnhancerMockHandler.class);

    /**
     * Matched by name only, so an overload such as equals with other parameters is skipped as
     * well.
     */
    private static final List<String> METHOD_IGNORE = Arrays.asList("equals", "hashCode", "toString");

    public boolean accept(InvokeEvent event) {
        // arg1 of the intercepted invoke is the proxied method
        Method targetMethod = (Method) event.getMethodArg(1);
        // Assumes argument 1 is a non-null Method, because a null here would throw
        // NullPointerException.
        if (METHOD_IGNORE.contains(targetMethod.getName())) {
            return false;
        }
        return true;
    }

    @Override
    protected ClientMockRequest createRequest(InvokeEvent event) {
        // generic call: args of $invoke are (methodName, parameterTypes, args)
        if (GenericService.class.isInstance(event.getMethodArg(0))) {
            // The casts assume the $invoke arguments are exactly (String, String[], Object[]); calls
            // with another argument count are not mocked, other argument types throw ClassCastException.
            Object[] methodArgs = (Object[]) event.getMethodArg(2);
            if (methodArgs == null || methodArgs.length != 3) {
                return null;
            }
            String methodName = (String) methodArgs[0];
            String[] parameterTypes = (String[]) methodArgs[1];

            // The rule is looked up before the argument values are read, so calls with no matching
            // rule never read methodArgs[2].
            DubboClientMockRule mockRule = findMockRule(event, methodName, parameterTypes);
            if (mockRule == null) {
                return null;
            }

            // The business arguments are the third $invoke argument, not the Object[] that invoke
            // itself received.
            Object[] parameterValues = (Object[]) methodArgs[2];
            String rpcApi = DubboMockAdapter.getRpcApi(mockRule);
            return new ClientMockRequest(
                    event, RpcTypes.DUBBO_CONSUMER, rpcApi, mockRule)
                    .updateBizMethodArgs(parameterValues);
        }

        // arg0 == proxy, arg1 == method, arg2 == args
        Method targetMethod = (Method) event.getMethodArgs()[1];

        DubboClientMockRule mockRule = findMockRule(event.getClassLoader(), targetMethod);
        if (mockRule == null) {
            return null;
        }

        Object[] methodArgs = (Object[]) event.getMethodArg(2);
        String rpcApi = DubboMockAdapter.getRpcApi(mockRule);
        return new ClientMockRequest(
                event, RpcTypes.DUBBO_CONSUMER, rpcApi, mockRule)
                .updateBizMethodArgs(methodArgs);
    }

    /**
     * Rules are grouped by method name, and the first rule whose parameter types and service name
     * both resolve against this method wins, so list order settles overlapping rules.
     */
    private DubboClientMockRule findMockRule(ClassLoader classLoader, Method method) {
        DubboConfigHolder configHolder = MockConfigManager.getDubboConfigHolder();
        List<DubboClientMockRule> rules = configHolder.getMockRules(method.getName());
        if (rules == null || rules.isEmpty()) {
            return null;
        }
        // The declaring class is used, so a method inherited from a super-interface is matched
        // against the interface that declares it.
        Class targetClass = method.getDeclaringClass();
        for (DubboClientMockRule rule : rules) {
            if (TypeUtil.isTypesMatch(classLoader, rule.getParameterTypes(), method.getParameterTypes()) &&
                    TypeUtil.isTypeMatch(classLoader, targetClass, rule.getServiceName())) {
                return rule;
            }
        }
        return null;
    }

    /**
     * Parameter type names are compared as plain strings, so they must be spelled exactly as in
     * the rule. The service name comes from the invoker's URL rather than from a declaring class.
     */
    private DubboClientMockRule findMockRule(InvokeEvent event, String methodName, String[] parameterTypes) {
        DubboConfigHolder dubboConfigHolder = MockConfigManager.getDubboConfigHolder();
        List<DubboClientMockRule> rules = dubboConfigHolder.getMockRules(methodName);
        if (rules == null || rules.isEmpty()) {
            return null;
        }
        // The exception is reached only when at least one rule exists for this method name, so
        // methods with no rules are never affected.
        Invoker invoker = (Invoker) ReflectUtil.getFieldValueQuietly(event.getTarget(), "invoker");
        if (invoker == null) {
            throw new PtsUnknownException("dubbo version not supported, mock " + methodName);
        }
        for (DubboClientMockRule rule : rules) {
            if (ArrayUtil.equals(rule.getParameterTypes(), parameterTypes)) {
                // The URL is read only after a rule's parameter types have matched.
                String serviceName = invoker.getUrl().getServiceInterface();
                if (StringUtils.equals(serviceName, rule.getServiceName())) {
                    return rule;
                }
            }
        }
        return null;
    }

}
