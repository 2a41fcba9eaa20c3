package com.example.sentinel.dubbo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.csp.pts.test.AgentTestSupport;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRule;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRuleManager;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

/**
 * Runs with the agent (and java.net opened to it): when Apache Dubbo 2.7 of an application loader reads its
 * Filter extensions, the Sentinel Apache Dubbo adapter jar embedded in the agent (here on the test class path
 * under plugins/sentinel) joins that loader. Its provider filter then guards a call: the resource is
 * "&lt;interface&gt;:&lt;method&gt;(&lt;parameter types&gt;)", and a blocked call answers a result holding the
 * block as a runtime exception.
 */
class DubboFilterPluginTest {

    @Test
    void sentinelProviderFilterBlocksSecondCall() throws Exception {
        FlowRuleManager.loadRules(Collections.singletonList(new FlowRule("java.lang.Runnable:run()").setCount(1)));
        ClassLoader app = new URLClassLoader(new URL[] {new File("target/app-libs/dubbo-2.7.23.jar").toURI().toURL()},
            ClassLoader.getSystemClassLoader());
        // Dubbo 2.7 reads its extension files through the context loader, the application's
        Thread.currentThread().setContextClassLoader(app);
        Class<?> extensionLoader = app.loadClass("org.apache.dubbo.common.extension.ExtensionLoader");
        AgentTestSupport.awaitWoven(extensionLoader.getName());
        Object filters = extensionLoader.getMethod("getExtensionLoader", Class.class)
            .invoke(null, app.loadClass("org.apache.dubbo.rpc.Filter"));
        Object filter = extensionLoader.getMethod("getExtension", String.class).invoke(filters, "sentinel.dubbo.provider.filter");
        Class<?> invokerType = app.loadClass("org.apache.dubbo.rpc.Invoker");
        Class<?> invocationType = app.loadClass("org.apache.dubbo.rpc.Invocation");
        Object result = proxy(app, "org.apache.dubbo.rpc.Result", null);
        Object invoker = proxy(app, invokerType.getName(), result);
        Object invocation = proxy(app, invocationType.getName(), null);
        Method invoke = filter.getClass().getMethod("invoke", invokerType, invocationType);

        assertEquals(result, invoke.invoke(filter, invoker, invocation));
        Object blocked = invoke.invoke(filter, invoker, invocation);
        Throwable e = (Throwable) blocked.getClass().getMethod("getException").invoke(blocked);
        assertTrue(String.valueOf(e.getMessage()).contains("FlowException"), String.valueOf(e));
    }

    /** A Dubbo invoker, invocation or result of Runnable.run() with no arguments, answering {@code result}. */
    static Object proxy(ClassLoader loader, String type, Object result) throws ClassNotFoundException {
        return Proxy.newProxyInstance(loader, new Class<?>[] {loader.loadClass(type)}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getInterface": return Runnable.class;
                case "invoke": return result;
                case "getMethodName": return "run";
                case "getParameterTypes": return new Class<?>[0];
                case "getArguments": return new Object[0];
                case "getAttachment": return args.length > 1 ? args[1] : null;
                case "getAttachments": return new HashMap<String, String>();
                case "hasException": return false;
                case "equals": return proxy == args[0];
                case "hashCode": return System.identityHashCode(proxy);
                default: return null;
            }
        });
    }
}
