package com.taobao.csp.ahas;

import java.io.File;

/**
 * Prepares the log directory of the agent before its logback is configured: the agent's log files,
 * the files the log shipping watches and the trace digests all go under {@code ahas.log.path}.
 */
public class SentinelAgentLogbackManager {

    public static final String LOG_PATH_KEY = "ahas.log.path";

    /**
     * Gives {@code ahas.log.path} the default {@code <user.home>/logs} when it is unset, and creates
     * the directory.
     */
    public static void initLogback() {
        String logPath = System.getProperty(LOG_PATH_KEY);
        if (logPath == null || logPath.trim().isEmpty()) {
            logPath = System.getProperty("user.home") + File.separator + "logs";
            System.setProperty(LOG_PATH_KEY, logPath);
        }
        File dir = new File(logPath);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IllegalStateException("Cannot create the agent log directory " + logPath);
        }
    }
}
