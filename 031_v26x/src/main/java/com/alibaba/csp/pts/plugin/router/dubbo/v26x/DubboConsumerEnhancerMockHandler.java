/*
 * Decides, for each intercepted invoke(proxy, method, args) call, whether a configured Dubbo
 * client mock rule applies, and builds a mock request from it. accept drops Object methods.
 * createRequest handles two cases: generic service calls, which carry the method name, parameter
 * type names and values as arguments, and typed proxy calls, which carry a reflective Method. Both
 * paths look up rules by method name in the shared Dubbo config holder. They then return the first
 * rule whose parameter types and service name match. A null result means the call is not mocked.
 */
package com.alibaba.csp.pts.plugin.router.dubbo.v26x;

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
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.service.GenericService;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;
import com.taobao.csp.third.org.apache.commons.lang3.StringUtils;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class DubboConsumerEnhancerMockHandler extends EnhancerMockHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(DubboConsumerEnhancerMockHandler.class);

    /**
     * Matching is by name only, so every overload of these names is skipped.
     */
    private static final List<String> METHOD_IGNORE = Arrays.asList("equals", "hashCode", "toString");

    public boolean accept(InvokeEvent event) {
        // Index 1 is the Method parameter of the intercepted invoke(Object, Method, Object[]);
        // values that are not a Method are still accepted.
        Object targetMethod = event.getMethodArg(1);
        if (targetMethod instanceof Method && METHOD_IGNORE.contains(((Method) targetMethod).getName())) {
            return false;
        }
        return true;
    }

    @Override
    protected ClientMockRequest createRequest(InvokeEvent event) {
        // Argument 0 is the proxy. When it implements GenericService, the call arrives as
        // $invoke(methodName, parameterTypes, args), so the real details sit inside the args
        // array.
        if (GenericService.class.isInstance(event.getMethodArg(0))) {
            //dubbo 泛化调用
            Object[] methodArgs = (Object[]) event.getMethodArg(2);
            // Calls with another argument count, such as $echo, are not mocked.
            if (methodArgs == null || methodArgs.length != 3) {
                return null;
            }
            String methodName = (String) methodArgs[0];
            String[] parameterTypes = (String[]) methodArgs[1];
            DubboClientMockRule mockRule = findMockRule(event, methodName, parameterTypes);
            if (mockRule == null) {
                return null;
            }
            // These values replace the business arguments, so the mock sees the caller's real
            // arguments rather than the $invoke triple.
            Object[] parameterValues = (Object[]) methodArgs[2];
            String rpcApi = DubboMockAdapter.getRpcApi(mockRule);
            return new ClientMockRequest(event, RpcTypes.DUBBO_CONSUMER, rpcApi, mockRule).updateBizMethodArgs(parameterValues);
        }
        // Typed path: the target method and its arguments come straight from invoke's parameters 1
        // and 2.
        Method targetMethod = (Method) event.getMethodArgs()[1];
        DubboClientMockRule mockRule = findMockRule(event.getClassLoader(), targetMethod);
        if (mockRule == null) {
            return null;
        }
        Object[] methodArgs = (Object[]) event.getMethodArg(2);
        String rpcApi = DubboMockAdapter.getRpcApi(mockRule);
        return new ClientMockRequest(event, RpcTypes.DUBBO_CONSUMER, rpcApi, mockRule).updateBizMethodArgs(methodArgs);
    }

    /**
     * The parameter types and the declaring class are resolved against the caller's class loader.
     * When several rules share the name, the holder's list order decides which one wins.
     */
    private DubboClientMockRule findMockRule(ClassLoader classLoader, Method method) {
        DubboConfigHolder configHolder = MockConfigManager.getDubboConfigHolder();
        List<DubboClientMockRule> rules = configHolder.getMockRules(method.getName());
        if (rules == null || rules.isEmpty()) {
            return null;
        }
        Class targetClass = method.getDeclaringClass();
        for (DubboClientMockRule rule : rules) {
            if (!TypeUtil.isTypesMatch(classLoader, rule.getParameterTypes(), method.getParameterTypes())) {
                continue;
            }
            if (!TypeUtil.isTypeMatch(classLoader, targetClass, rule.getServiceName())) {
                continue;
            }
            return rule;
        }
        return null;
    }

    /**
     * The generic path has only type names as strings, so they are compared as arrays. The service
     * name is compared to the invoker URL's service interface, not to a class.
     */
    private DubboClientMockRule findMockRule(InvokeEvent event, String methodName, String[] parameterTypes) {
        DubboConfigHolder configHolder = MockConfigManager.getDubboConfigHolder();
        List<DubboClientMockRule> rules = configHolder.getMockRules(methodName);
        if (rules == null || rules.isEmpty()) {
            return null;
        }
        //从调用目标的 invoker 字段获取 invoker
        Invoker invoker = (Invoker) ReflectUtil.getFieldValueQuietly(event.getTarget(), "invoker");
        // This is only reached when rules exist for the method name. The exception propagates out
        // of createRequest instead of returning null.
        if (invoker == null) {
            throw new PtsUnknownException("dubbo mock not supported, invoker is null, " + methodName);
        }
        for (DubboClientMockRule rule : rules) {
            if (!ArrayUtil.equals(rule.getParameterTypes(), parameterTypes)) {
                continue;
            }
            // This is read again for each rule that passes the parameter-type check.
            String serviceName = invoker.getUrl().getServiceInterface();
            if (!StringUtils.equals(serviceName, rule.getServiceName())) {
                continue;
            }
            return rule;
        }
        return null;
    }

}
