/*
 * Checks that configuring a freshly created logback LoggerContext with JoranConfigurator from an
 * XML file makes LoggerContextHolder hold a different context whose FileAppender writes to the
 * configured path plus ".pts". One line goes to each context. After both are stopped, each file
 * must contain exactly its own line.
 */
package com.alibaba.csp.pts.plugin.initializer.logback.v1x.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;

import com.alibaba.csp.pts.plugin.common.logback.LoggerContextHolder;
import com.alibaba.csp.pts.test.AgentTestSupport;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs with the agent attached and -Dpts.agent.logback.plugin.enabled=true: configuring logback from
 * XML also builds a shadow context whose files end in ".pts", kept for the logback router.
 */
class GenericConfiguratorInitializerTest {

    @Test
    void shadowContextWritesToPtsFiles(@TempDir Path dir) throws Exception {
        AgentTestSupport.applyRules("{\"route\":{\"enableAgent\":true}}");
        Path xml = dir.resolve("logback.xml");
        // One FileAppender with a %m%n pattern, so each file's content is exactly its messages,
        // each followed by a newline.
        Files.write(xml, ("<configuration><appender name='FILE' class='ch.qos.logback.core.FileAppender'>"
            + "<file>" + dir.resolve("app.log") + "</file><encoder><pattern>%m%n</pattern></encoder></appender>"
            + "<root level='INFO'><appender-ref ref='FILE'/></root></configuration>").getBytes(StandardCharsets.UTF_8));
        LoggerContext context = new LoggerContext();
        JoranConfigurator configurator = new JoranConfigurator();
        configurator.setContext(context);
        // The shadow must exist once doConfigure returns, since it is read right after.
        configurator.doConfigure(xml.toFile());

        LoggerContext shadow = LoggerContextHolder.get();
        assertNotSame(context, shadow);
        context.getLogger("app").info("production line");
        shadow.getLogger("app").info("test line");
        context.stop();
        shadow.stop();
        // Exact equality: the production file holds one message plus the pattern's newline, and
        // nothing the shadow logged.
        assertEquals("production line\n", new String(Files.readAllBytes(dir.resolve("app.log")), StandardCharsets.UTF_8));
        assertEquals("test line\n", new String(Files.readAllBytes(dir.resolve("app.log.pts")), StandardCharsets.UTF_8));
    }
}
