/*
 * Writes a Log4j 2 configuration with one File appender on app.log, initializes a LoggerContext
 * from it, and logs one event inside a test-traffic span and one after it. The event logged inside
 * the span must appear only in app.log.pts, and the later one only in app.log, with each file
 * holding just that line.
 */
package com.alibaba.csp.pts.plugin.router.log4j2.v2x;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.csp.pts.test.AgentTestSupport;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configurator;
import org.junit.jupiter.api.Test;

import pts.shade.io.opentracing.Span;

/**
 * Runs with the agent attached: with the shadow configuration of initializer 025, load-test log
 * events go to the ".pts" copy of the application's log file, the others to the file itself.
 */
class LoggerConfigShadowLogTest {

    @Test
    void testTrafficLogsToTheShadowFile() throws Exception {
        AgentTestSupport.applyRules("{\"route\":{\"enableAgent\":true}}");
        // Absolute paths, so the fileName written into the XML does not depend on how Log4j
        // resolves relative paths.
        File dir = new File("target/log4j2-test").getAbsoluteFile();
        File log = new File(dir, "app.log");
        File config = new File(dir, "log4j2.xml");
        dir.mkdirs();
        // Both log files are deleted first, so each holds only this run's line; the pattern %m%n
        // writes the bare message, which lines reads back as one entry.
        new File(log.getPath() + ".pts").delete();
        log.delete();
        Files.write(config.toPath(), ("<Configuration><Appenders><File name=\"FILE\" fileName=\"" + log.getPath() + "\">"
            + "<PatternLayout pattern=\"%m%n\"/></File></Appenders>"
            + "<Loggers><Root level=\"info\"><AppenderRef ref=\"FILE\"/></Root></Loggers></Configuration>").getBytes(StandardCharsets.UTF_8));
        // The context is named app and built from the file written above, then shut down once the
        // assertions pass.
        LoggerContext context = Configurator.initialize("app", null, config.toURI());
        Span span = AgentTestSupport.markTestTraffic();
        try {
            context.getLogger("app").info("test traffic");
        } finally {
            AgentTestSupport.endTestTraffic(span);
        }
        // Logged after endTestTraffic, so it is normal traffic and goes to app.log.
        context.getLogger("app").info("normal traffic");
        assertEquals("[normal traffic]", AgentTestSupport.lines(log).toString());
        assertEquals("[test traffic]", AgentTestSupport.lines(new File(log.getPath() + ".pts")).toString());
        Configurator.shutdown(context);
    }
}
