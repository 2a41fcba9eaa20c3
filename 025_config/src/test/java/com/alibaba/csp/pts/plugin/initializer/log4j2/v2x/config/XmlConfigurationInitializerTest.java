/*
 * Checks that with the agent on, initializing log4j2 from an XML file makes XmlConfigurationHolder
 * hold a shadow configuration whose File appender writes to the configured path plus ".pts". One
 * line is logged through the real context and one through the shadow's root logger. Both are then
 * stopped, and the two files are read to show that each line reached only its own file.
 */
package com.alibaba.csp.pts.plugin.initializer.log4j2.v2x.config;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.csp.pts.plugin.common.log4j2.XmlConfigurationHolder;
import com.alibaba.csp.pts.test.AgentTestSupport;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.xml.XmlConfiguration;
import org.apache.logging.log4j.message.SimpleMessage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs with the agent attached and -Dpts.agent.log4j.plugin.enabled=true: an XML configuration gets
 * a shadow twin whose files end in ".pts", kept for the log4j2 router.
 */
class XmlConfigurationInitializerTest {

    @Test
    void shadowConfigurationWritesToPtsFiles(@TempDir Path dir) throws Exception {
        AgentTestSupport.applyRules("{\"route\":{\"enableAgent\":true}}");
        Path xml = dir.resolve("log4j2.xml");
        // A minimal configuration: one File appender with a message-only pattern, under the root
        // logger at info, writing app.log in the temp dir.
        Files.write(xml, ("<Configuration><Appenders><File name='file' fileName='" + dir.resolve("app.log")
            + "'><PatternLayout pattern='%m%n'/></File></Appenders>"
            + "<Loggers><Root level='info'><AppenderRef ref='file'/></Root></Loggers></Configuration>")
            .getBytes(StandardCharsets.UTF_8));
        LoggerContext context = Configurator.initialize("pts-test", xml.toString());
        try {
            context.getLogger("app").info("production line");
            XmlConfiguration shadow = XmlConfigurationHolder.getShadow();
            // Logs directly through the shadow's root LoggerConfig at INFO, which the root level
            // lets through.
            shadow.getRootLogger().log("app", null, null, Level.INFO, new SimpleMessage("test line"), null);
            // The shadow is stopped on its own, separately from the context shutdown below, so its
            // appender is closed before its file is read.
            shadow.stop();
        } finally {
            Configurator.shutdown(context);
        }
        String production = new String(Files.readAllBytes(dir.resolve("app.log")), StandardCharsets.UTF_8);
        String shadowed = new String(Files.readAllBytes(dir.resolve("app.log.pts")), StandardCharsets.UTF_8);
        // The real file must hold the production line and must not hold the test line.
        assertTrue(production.contains("production line") && !production.contains("test line"), production);
        assertTrue(shadowed.contains("test line"), shadowed);
        assertFalse(shadowed.contains("production line"), shadowed);
    }
}
