/*
 * Configures the pts agent's logging. It requires ahas.log.path, opens a logback configuration
 * from the agent home or a bundled resource, and hands the stream to LogbackConfiguration.init
 * inside the agent class loader. It depends on pts.agentHome, which SystemEnvInitializer sets
 * earlier in launch, and any failure surfaces as a RuntimeException.
 */
package com.taobao.csp.ahas.starter.initializer;

import com.taobao.csp.ahas.starter.ConsoleLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;

public class LogbackInitializer extends AbstractInitializer {

    private static final LogbackInitializer INSTANCE = new LogbackInitializer();

    public static LogbackInitializer getInstance() {
        return INSTANCE;
    }

    public void init(Instrumentation inst, String agentArgs, ClassLoader classLoader) {
        try {
            // Throws when ahas.log.path is missing or empty; the value is only logged here.
            String logRoot = getAhasLogDirectory();
            ConsoleLogger.info(LogbackInitializer.class, "pts agent log path " + logRoot);

            InputStream inputStream = null;
            try {
                // A configuration file in the agent home wins; if it is absent, the bundled
                // data/pts-agent-logback.xml, read through this class's own loader, is used.
                inputStream = new FileInputStream(String.format("%s/pts-agent-logback.xml", getAgentHome()));
            } catch (FileNotFoundException e) {
                inputStream = getLogbackXmlInputStream();
            }

            if (null == inputStream) {
                throw new IllegalArgumentException("logback.xml not found.");
            }

            try {
                Class clazz = classLoader.loadClass("com.alibaba.csp.pts.logger.LogbackConfiguration");
                Method method = clazz.getMethod("init", InputStream.class);
                method.invoke(null, inputStream);
            } finally {
                try {
                    // The stream is closed only after init returns, so LogbackConfiguration must
                    // finish reading it within that call.
                    inputStream.close();
                } catch (IOException ignore) {
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("pts logback init failed", e);
        }
    }

    private InputStream getLogbackXmlInputStream() {
        return getClass().getClassLoader().getResourceAsStream("data/pts-agent-logback.xml");
    }

    protected String getIdentify() {
        return getProcessId() + "." + getHostname();
    }

    private String getAhasLogDirectory() {
        String logDir = System.getProperty("ahas.log.path");
        if (logDir != null && !logDir.isEmpty()) {
            return logDir;
        }

        throw new RuntimeException("pts log directory init failed.");
    }

    /**
     * Resolves a directory in three steps and caches the result in pts.log.dir: an existing
     * pts.log.dir, else agentHome/logs/<id> if the home is readable and writable, else the user
     * home in the same form. For example, process 1234 on host h1 with home /opt/agent gives
     * /opt/agent/logs/1234.h1.
     */
    private String getLogDirectory() {
        String logDir = System.getProperty("pts.log.dir");
        if (logDir != null && !logDir.isEmpty()) {
            return logDir;
        }

        String agentHome = getAgentHome();
        File test = new File(agentHome);
        if (test.canRead() && test.canWrite()) {
            logDir = String.format("%s/logs/%s", agentHome, getIdentify());
            System.setProperty("pts.log.dir", logDir);
            return logDir;
        }

        agentHome = System.getProperty("user.home");
        test = new File(agentHome);
        if (test.canRead() && test.canWrite()) {
            logDir = String.format("%s/logs/%s", agentHome, getIdentify());
            System.setProperty("pts.log.dir", logDir);
            return logDir;
        }

        throw new RuntimeException("pts log directory init failed.");
    }

}
