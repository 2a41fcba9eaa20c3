package com.taobao.csp.ahas;

import java.lang.instrument.Instrumentation;

/**
 * Entry of the agent core, called by reflection from the starter through the SandboxClassLoader,
 * whose classes (this one included) make up the core: boots the jvm-sandbox, which loads the sandbox
 * module.
 */
public class AgentMain {

    public static void agentmain(String agentArgs, Instrumentation inst) {
        AgentLauncher.launch(agentArgs, inst);
    }
}
