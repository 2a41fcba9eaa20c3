/*
 * Starts the pts field agent by loading its AgentMain through the supplied class loader and
 * invoking the static agentmain with the starter's own arguments.
 */
package com.taobao.csp.ahas.starter.initializer;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;

public class FieldAgentInitializer extends AbstractInitializer {

    private static final FieldAgentInitializer INSTANCE = new FieldAgentInitializer();

    public static FieldAgentInitializer getInstance() {
        return INSTANCE;
    }

    public void init(Instrumentation inst, String agentArgs, ClassLoader classLoader) {
        try {
            Class clazz = classLoader.loadClass("com.alibaba.csp.pts.field.agent.AgentMain");

            Method method = clazz.getMethod("agentmain", String.class, Instrumentation.class);

            method.invoke(null, agentArgs, inst);
        } catch (Throwable e) {
            throw new RuntimeException("pts field agent init failed", e);
        }
    }
}
