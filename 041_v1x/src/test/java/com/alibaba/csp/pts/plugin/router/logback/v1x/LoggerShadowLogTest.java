/*
 * Configures a new logback LoggerContext from inline XML with a FileAppender on app.log. It then
 * logs one event inside a test-traffic span and one after it. The first must land only in
 * app.log.pts and the second only in app.log, each file holding just that line.
 */
package com.alibaba.csp.pts.plugin.router.logback.v1x;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;

import com.alibaba.csp.pts.test.AgentTestSupport;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import pts.shade.io.opentracing.Span;

/**
 * Runs with the agent attached: with the shadow context of initializer 027, load-test log events
 * go to the ".pts" copy of the application's log file, the others to the file itself.
 */
class LoggerShadowLogTest {

    @Test
    void testTrafficLogsToTheShadowFile() throws Exception {
        AgentTestSupport.applyRules("{\"route\":{\"enableAgent\":true}}");
        // An absolute path, so the file element written into the XML points at the same file the
        // assertions read.
        File log = new File("target/logback-test/app.log").getAbsoluteFile();
        log.getParentFile().mkdirs();
        // Deleting both files first keeps the one-line assertions free of earlier runs; the
        // pattern %msg%n writes just the message.
        new File(log.getPath() + ".pts").delete();
        log.delete();
        // A new LoggerContext rather than the default one, configured by JoranConfigurator from
        // the XML bytes, so the test's appender is the only one involved.
        LoggerContext context = new LoggerContext();
        JoranConfigurator configurator = new JoranConfigurator();
        configurator.setContext(context);
        configurator.doConfigure(new ByteArrayInputStream(("<configuration><appender name=\"FILE\" class=\"ch.qos.logback.core.FileAppender\">"
            + "<file>" + log.getPath() + "</file><encoder><pattern>%msg%n</pattern></encoder></appender>"
            + "<root level=\"INFO\"><appender-ref ref=\"FILE\"/></root></configuration>").getBytes(StandardCharsets.UTF_8)));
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
    }
}
