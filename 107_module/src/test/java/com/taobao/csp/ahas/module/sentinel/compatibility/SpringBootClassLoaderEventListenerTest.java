package com.taobao.csp.ahas.module.sentinel.compatibility;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import pts.shade.com.alibaba.jvm.sandbox.api.ProcessControlException;
import pts.shade.com.alibaba.jvm.sandbox.api.event.BeforeEvent;

/**
 * The call Launcher.createClassLoader(List of archives) of a Spring Boot fat jar, as the sandbox
 * delivers it: the application's loader is built without the open-source Sentinel jars.
 */
class SpringBootClassLoaderEventListenerTest {

    /** Shaped like Spring Boot 2's Launcher. */
    static class Launcher {
        /**
         * Builds a loader over exactly the given URLs, with no parent; the test reads the URL list
         * of the loader the listener returns.
         */
        protected ClassLoader createClassLoader(URL[] urls) {
            return new URLClassLoader(urls, null);
        }
    }

    /** Shaped like Spring Boot 2's JarFileArchive. */
    static class Archive {
        final URL url;

        Archive(String name) throws MalformedURLException {
            // Each archive URL ends in its jar name, as inside a fat jar's BOOT-INF/lib.
            url = new URL("jar:file:/srv/shop.jar!/BOOT-INF/lib/" + name + "!/");
        }

        public URL getUrl() {
            return url;
        }
    }

    @Test
    void openSourceSentinelJarsAreLeftOutOfTheApplicationLoader() throws Exception {
        List<Archive> archives = Arrays.asList(new Archive("sentinel-core-1.8.6.jar"), new Archive("guava-31.1.jar"),
            new Archive("spring-cloud-starter-alibaba-sentinel-2.2.9.jar"), new Archive("ahas-sentinel-client-1.0.jar"));
        // The arguments are processId 1, invokeId 1, no loader, the launcher's class name, the
        // method, its descriptor, the target, and the single List argument.
        BeforeEvent event = new BeforeEvent(1, 1, null, "org.springframework.boot.loader.JarLauncher",
            "createClassLoader", "(Ljava/util/List;)Ljava/lang/ClassLoader;", new Launcher(), new Object[] {archives});
        // The listener replaces the call by throwing ProcessControlException, whose respond value
        // is the loader it built.
        ProcessControlException e = assertThrows(ProcessControlException.class,
            () -> new SpringBootClassLoaderEventListener().onEvent(event));
        // Only guava (index 1) and ahas-sentinel-client (index 3) remain; sentinel-core and the
        // spring-cloud Sentinel starter are filtered out.
        assertArrayEquals(new URL[] {archives.get(1).url, archives.get(3).url}, ((URLClassLoader)e.getRespond()).getURLs());

        // A launcher whose factory method fails builds its own loader as usual.
        BeforeEvent failing = new BeforeEvent(1, 1, null, "org.springframework.boot.loader.JarLauncher",
            "createClassLoader", "(Ljava/util/List;)Ljava/lang/ClassLoader;", new Launcher() {
                @Override
                protected ClassLoader createClassLoader(URL[] urls) {
                    // Makes the listener's call to the factory method fail.
                    throw new IllegalStateException("no loader");
                }
            }, new Object[] {archives});
        // No exception means the listener does not stop the call, so the launcher's own method
        // runs.
        assertDoesNotThrow(() -> new SpringBootClassLoaderEventListener().onEvent(failing));
    }
}
