/*
 * Checks that Spring Boot's logback setup, driven by hand with beforeInitialize and then
 * initialize, leaves LoggerContextHolder holding a second logback context besides the one slf4j
 * returns. It also checks that the two contexts write to app.log and app.log.pts respectively. One
 * line goes to each context, and both are stopped before the files are read and compared.
 */
package com.alibaba.csp.pts.plugin.initializer.logback.spring.v1x.config;

import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.LoggerContext;

import com.alibaba.csp.pts.plugin.common.logback.LoggerContextHolder;
import com.alibaba.csp.pts.test.AgentTestSupport;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;
import org.springframework.boot.logging.LogFile;
import org.springframework.boot.logging.LoggingInitializationContext;
import org.springframework.boot.logging.logback.LogbackLoggingSystem;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.StandardEnvironment;

/**
 * Runs with the agent attached and -Dpts.agent.logback.plugin.enabled=true: Spring Boot's logback
 * setup also builds a shadow logging system whose log file ends in ".pts", kept for the logback
 * router.
 */
class LoggingSystemInitializerTest {

    @Test
    void shadowLoggingSystemWritesToThePtsFile(@TempDir Path dir) throws Exception {
        AgentTestSupport.applyRules("{\"route\":{\"enableAgent\":true}}");
        StandardEnvironment environment = new StandardEnvironment();
        // addFirst puts this source ahead of the system-property and environment sources
        // StandardEnvironment already has, so this logging.file value is the one used.
        environment.getPropertySources().addFirst(new MapPropertySource("test",
            Collections.<String, Object>singletonMap("logging.file", dir.resolve("app.log").toString())));
        LogbackLoggingSystem system = new LogbackLoggingSystem(getClass().getClassLoader());
        system.beforeInitialize();
        // A null config location leaves Boot to use its default logback setup, with the log file
        // taken from LogFile.get.
        system.initialize(new LoggingInitializationContext(environment), null, LogFile.get(environment));

        // The context slf4j is bound to is the production one that Boot configured.
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        LoggerContext shadow = LoggerContextHolder.get();
        assertNotSame(context, shadow);
        context.getLogger("app").info("production line");
        shadow.getLogger("app").info("test line");
        // cleanUp handles the production system, and the shadow context is stopped explicitly, so
        // both appenders are closed before their files are read.
        system.cleanUp();
        shadow.stop();
        String production = new String(Files.readAllBytes(dir.resolve("app.log")), StandardCharsets.UTF_8);
        String shadowed = new String(Files.readAllBytes(dir.resolve("app.log.pts")), StandardCharsets.UTF_8);
        assertTrue(production.contains("production line") && !production.contains("test line"), production);
        // Each file must contain its own line and not the other context's line.
        assertTrue(shadowed.contains("test line") && !shadowed.contains("production line"), shadowed);
    }
}
