/*
 * Starts the SPI services by reflectively calling the static, argument-free ServiceLauncher.init
 * through the given class loader.
 */
package com.taobao.csp.ahas.starter.initializer;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;

public class SpiServiceInitializer extends AbstractInitializer {

    private static final SpiServiceInitializer INSTANCE = new SpiServiceInitializer();

    public static SpiServiceInitializer getInstance() {
        return INSTANCE;
    }

    public void init(Instrumentation inst, String agentArgs, ClassLoader classLoader) {
        try {
            Class serviceLauncherClass = classLoader.loadClass("com.taobao.csp.ahas.service.ServiceLauncher");

            Method initMethod = serviceLauncherClass.getMethod("init");

            initMethod.invoke(null);
        } catch (Exception e) {
            throw new RuntimeException("ahas spi service init failed", e);
        }
    }
}
