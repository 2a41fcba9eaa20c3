/*
 * Checks AdviceEventRouter in two ways. Plugins registered on supertypes are found for a
 * subclass's method and come back ordered by their @Order value rather than by registration order.
 * Many lookups of unregistered methods do not remove an earlier registration.
 */
package com.taobao.csp.ahas.module.dispatcher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.taobao.csp.ahas.module.bytecode.Descriptor;
import com.taobao.csp.ahas.service.bridge.annotation.Order;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * The filter registers plugins by method, the listener looks them up for the woven class.
 */
class AdviceEventRouterTest {

    /**
     * JUnit makes a new instance for each test method, so each test starts with an empty router.
     */
    private final AdviceEventRouter router = new AdviceEventRouter();

    @Test
    void pluginsOfSuperTypesComeInPluginOrder() {
        AspectPlugin second = new Second();
        AspectPlugin first = new First();
        // Second, with @Order(2), is registered first and on Collection; First, with @Order(1), on
        // List.
        router.registerMethod("java.util.Collection", new MethodIdentifier("java.util.Collection", "size", new String[0]), second);
        router.registerMethod("java.util.List", new MethodIdentifier("java.util.List", "size", new String[0]), first);
        // "()I" cut to "()" equals the "()" that an empty type array gives, so this lookup meets
        // both registrations.
        MethodIdentifier find = new MethodIdentifier("java.util.ArrayList", "size", Descriptor.getParameterDescriptor("()I"));
        assertEquals(Arrays.asList(first, second), router.methodPlugins(null, find));
    }

    @Test
    void manyLookupsDoNotDropRegistrations() {
        AspectPlugin plugin = new First();
        MethodIdentifier method = new MethodIdentifier("a.B", "run", new String[0]);
        router.registerMethod("a.B", method, plugin);
        // 1001 lookups of methods that were never registered.
        for (int i = 0; i < 1001; i++) {
            router.methodPlugins(null, new MethodIdentifier("a.C", "other" + i, "()"));
        }
        assertEquals(Collections.singletonList(plugin), router.methodPlugins(null, method));
    }

    private static class Stub implements AspectPlugin {

        @Override
        public PluginType getType() {
            return null;
        }

        @Override
        public Pointcut getPointcut() {
            return null;
        }

        @Override
        public Enhancer getEnhancer() {
            return null;
        }
    }

    @Order(1)
    private static class First extends Stub {
    }

    @Order(2)
    private static class Second extends Stub {
    }
}
