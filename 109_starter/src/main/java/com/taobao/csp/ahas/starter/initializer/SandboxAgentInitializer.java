/*
 * Starts the sandbox agent by loading its AgentMain through the supplied class loader and invoking
 * the static agentmain with the starter's own arguments.
 */
package com.taobao.csp.ahas.starter.initializer;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;

public class SandboxAgentInitializer extends AbstractInitializer {

    private static final SandboxAgentInitializer INSTANCE = new SandboxAgentInitializer();

    public static SandboxAgentInitializer getInstance() {
        return INSTANCE;
    }

    public void init(Instrumentation inst, String agentArgs, ClassLoader classLoader) {
        try {
            Class clazz = classLoader.loadClass("com.taobao.csp.ahas.AgentMain");

            Method method = clazz.getMethod("agentmain", String.class, Instrumentation.class);

            method.invoke(null, agentArgs, inst);
        } catch (Throwable e) {
            throw new RuntimeException("pts sandbox agent init failed", e);
        }
    }
}
