/*
 * Entry points for the Java agent: both startup modes end in AgentLauncher.launch, while the
 * attach path first copies three settings from the agent argument into system properties.
 */
package com.taobao.csp.ahas.starter;

import java.io.ByteArrayInputStream;
import java.lang.instrument.Instrumentation;
import java.util.Properties;

public class AgentStarter {

    /**
     * The argument is parsed as properties text, not read as a file path.
     */
    public static void agentmain(String agentArgs, Instrumentation inst) throws Throwable {
        // A null agentArgs throws NullPointerException here, so attach mode needs an argument
        // string.
        ByteArrayInputStream inputStream = new ByteArrayInputStream(agentArgs.getBytes());
        Properties ahasProperties = new Properties();
        ahasProperties.load(inputStream);

        // set properties into system properties
        Properties systemProperties = System.getProperties();
        String[] propertyNames = new String[] {
                "project.name",
                "ahas.license",
                "ahas.namespace"
        };
        for (String propertyName : propertyNames) {
            String propertyValue = ahasProperties.getProperty(propertyName);
            // Absent or empty values leave any existing system property untouched.
            if (propertyValue != null && propertyValue.length() > 0) {
                systemProperties.setProperty(propertyName, propertyValue);
            }
        }

        premain(agentArgs, inst);
    }

    public static void premain(String agentArgs, Instrumentation inst) {
        AgentLauncher.launch(agentArgs, inst);
    }

}
