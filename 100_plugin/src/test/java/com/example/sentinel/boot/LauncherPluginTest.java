/*
 * Builds a minimal Spring Boot fat jar whose Start-Class is App and launches it in-process through
 * JarLauncher. It then checks that the class loader App ran with is the same one the agent
 * recorded as the application loader.
 */
package com.example.sentinel.boot;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.alibaba.csp.pts.test.AgentTestSupport;
import com.taobao.csp.ahas.sentinel.agent.SentinelAgentGlobalContext;

import java.io.File;
import java.io.FileOutputStream;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.springframework.boot.loader.JarLauncher;
import org.springframework.boot.loader.archive.Archive;
import org.springframework.boot.loader.archive.JarFileArchive;

/**
 * Runs with the agent: when a Spring Boot (2.2) fat jar is launched, the class loader its launcher
 * creates for the application becomes the agent's application loader.
 */
class LauncherPluginTest {

    /** The fat jar's Start-Class: keeps the loader it runs in. */
    public static class App {
        static volatile ClassLoader loader;

        public static void main(String[] args) {
            // The launcher sets its own loader as the context loader before calling main, so this
            // captures that loader.
            loader = Thread.currentThread().getContextClassLoader();
        }
    }

    /**
     * launch is protected in the launcher, so this subclass exposes it through run.
     */
    static class FatJarLauncher extends JarLauncher {
        FatJarLauncher(Archive archive) {
            super(archive);
        }

        void run() throws Exception {
            launch(new String[0]);
        }
    }

    @Test
    void launcherLoaderIsCaptured() throws Exception {
        File jar = File.createTempFile("sentinel-boot-app", ".jar");
        jar.deleteOnExit();
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // Main-Class and Start-Class as a Boot fat jar carries them; JarLauncher reads Start-Class
        // to decide which main to call.
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, JarLauncher.class.getName());
        manifest.getMainAttributes().putValue("Start-Class", App.class.getName());
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
            // Only an empty classes directory goes in the jar. App itself is reached through the
            // launcher loader's parent, the test's loader, which is why App.loader can be read
            // here.
            out.putNextEntry(new JarEntry("BOOT-INF/classes/"));
        }
        new FatJarLauncher(new JarFileArchive(jar)).run();
        // Waits for the agent to weave the Launcher class before its recorded loader is read.
        AgentTestSupport.awaitWoven("org.springframework.boot.loader.Launcher");
        assertNotNull(App.loader);
        assertSame(App.loader, SentinelAgentGlobalContext.getSpringClassLoader());
    }
}
