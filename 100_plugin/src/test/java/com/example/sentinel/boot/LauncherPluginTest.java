package com.example.sentinel.boot;

import static org.junit.jupiter.api.Assertions.assertSame;

import com.alibaba.csp.pts.test.AgentTestSupport;
import com.taobao.csp.ahas.sentinel.agent.SentinelAgentGlobalContext;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.boot.loader.Launcher;
import org.springframework.boot.loader.archive.Archive;

/**
 * Runs with the agent: the class loader a Spring Boot (2.2) fat-jar launcher creates for the
 * application becomes the agent's application loader.
 */
class LauncherPluginTest {

    static class AppLauncher extends Launcher {

        @Override
        protected String getMainClass() {
            return "com.example.App";
        }

        @Override
        protected List<Archive> getClassPathArchives() {
            return Collections.emptyList();
        }

        ClassLoader appLoader() throws Exception {
            return createClassLoader(getClassPathArchives());
        }
    }

    @Test
    void launcherLoaderIsCaptured() throws Exception {
        AppLauncher launcher = new AppLauncher();
        AgentTestSupport.awaitWoven("org.springframework.boot.loader.Launcher");
        assertSame(launcher.appLoader(), SentinelAgentGlobalContext.getSpringClassLoader());
    }
}
