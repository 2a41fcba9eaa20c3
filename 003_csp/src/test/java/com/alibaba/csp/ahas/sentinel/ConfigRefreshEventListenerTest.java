/*
 * Checks that publishing a Spring Cloud RefreshEvent copies the environment's ahas.namespace
 * setting into the JVM system properties, overwriting an older value, when the context holds only
 * the starter's auto-configurations.
 */
package com.alibaba.csp.ahas.sentinel;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.cloud.endpoint.event.RefreshEvent;
import org.springframework.core.io.support.SpringFactoriesLoader;
import org.springframework.util.ClassUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ConfigRefreshEventListenerTest {

    @Test
    void refreshCopiesAhasSettingsToSystemProperties() {
        // A different starting value makes the assertion prove that the refresh wrote the
        // property.
        System.setProperty("ahas.namespace", "old");
        try {
            new ApplicationContextRunner().withConfiguration(AutoConfigurations.of(starter()))
                .withPropertyValues("ahas.namespace=prod")
                .run(context -> {
                    context.publishEvent(new RefreshEvent(this, null, "test"));
                    assertEquals("prod", System.getProperty("ahas.namespace"));
                });
        } finally {
            // System properties are JVM-wide, so the value is removed for later tests.
            System.clearProperty("ahas.namespace");
        }
    }

    /** The parts that the starter's spring.factories lists, as an app with the starter gets them. */
    private static Class<?>[] starter() {
        // Passing null as the class loader makes SpringFactoriesLoader use its default one; the
        // prefix keeps only this starter's entries.
        return SpringFactoriesLoader.loadFactoryNames(EnableAutoConfiguration.class, null).stream()
            .filter(name -> name.startsWith("com.alibaba.csp.ahas.sentinel.")).map(name -> ClassUtils.resolveClassName(name, null))
            .toArray(Class<?>[]::new);
    }
}
