package com.alibaba.csp.ahas.sentinel;

import com.alibaba.csp.ahas.sentinel.listener.ConfigRefreshEventListener;

import org.junit.jupiter.api.Test;
import org.springframework.cloud.endpoint.event.RefreshEvent;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.StandardEnvironment;

import java.util.Collections;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ConfigRefreshEventListenerTest {

    @Test
    void refreshCopiesAhasSettingsToSystemProperties() {
        System.setProperty("ahas.namespace", "old");
        try {
            StandardEnvironment env = new StandardEnvironment();
            env.getPropertySources().addFirst(new MapPropertySource("test", Collections.singletonMap("ahas.namespace", "prod")));
            new ConfigRefreshEventListener(env).onApplicationEvent(new RefreshEvent(this, null, "test"));
            assertEquals("prod", System.getProperty("ahas.namespace"));
        } finally {
            System.clearProperty("ahas.namespace");
        }
    }
}
