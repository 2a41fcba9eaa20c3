/*
 * Checks how AhasPluginUtils.shouldEnablePlugin reads the EnableOnProperty annotation against
 * system properties. Every listed property must read as true, except that matchIfMissing lets an
 * unset property count as on. A group property, when set to false, turns the plugin off, and a
 * class without the annotation is always on.
 */
package com.taobao.csp.ahas.service.bridge.aop;

import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AhasPluginUtilsTest {

    /**
     * All the properties the tests touch, cleared after each test so no setting carries over.
     */
    private static final String[] PROPERTIES = {"t.plugin.a", "t.plugin.b", "t.plugin.c", "t.group"};

    @EnableOnProperty(value = "t.plugin.a", matchIfMissing = false)
    static class OffByDefault {
    }

    @EnableOnProperty({"t.plugin.b", "t.plugin.c"})
    static class TwoProperties {
    }

    @EnableOnProperty(value = "t.plugin.a", group = "t.group", matchIfMissing = true)
    static class Grouped {
    }

    static class NotAnnotated {
    }

    @AfterEach
    void clear() {
        for (String property : PROPERTIES) {
            System.clearProperty(property);
        }
    }

    @Test
    void propertyWithoutGroup() {
        // matchIfMissing is false, so an unset property keeps the plugin off.
        assertFalse(AhasPluginUtils.shouldEnablePlugin(OffByDefault.class));
        // The value is read without regard to case.
        System.setProperty("t.plugin.a", "TRUE");
        assertTrue(AhasPluginUtils.shouldEnablePlugin(OffByDefault.class));
        // Any value other than true counts as off.
        System.setProperty("t.plugin.a", "no");
        assertFalse(AhasPluginUtils.shouldEnablePlugin(OffByDefault.class));

        // Every listed property must be on; matchIfMissing defaults to false.
        System.setProperty("t.plugin.b", "true");
        assertFalse(AhasPluginUtils.shouldEnablePlugin(TwoProperties.class));
        System.setProperty("t.plugin.c", "true");
        assertTrue(AhasPluginUtils.shouldEnablePlugin(TwoProperties.class));
        // Without the annotation the plugin is enabled.
        assertTrue(AhasPluginUtils.shouldEnablePlugin(NotAnnotated.class));
    }

    @Test
    void groupAndMatchIfMissing() {
        // Neither property set: on, since a missing property matches and a missing group is on.
        assertTrue(AhasPluginUtils.shouldEnablePlugin(Grouped.class));
        // A group set to false turns the plugin off even though its own property is unset and
        // would match.
        System.setProperty("t.group", "false");
        assertFalse(AhasPluginUtils.shouldEnablePlugin(Grouped.class));
        System.setProperty("t.group", "true");
        // With the group on, an explicit false on the plugin's own property still turns it off.
        System.setProperty("t.plugin.a", "false");
        assertFalse(AhasPluginUtils.shouldEnablePlugin(Grouped.class));
    }
}
