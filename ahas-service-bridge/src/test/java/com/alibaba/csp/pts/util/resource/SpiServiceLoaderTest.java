/*
 * Checks two loading helpers. SpiServiceLoader reads META-INF/services files through a given class
 * loader and creates each listed implementation in file order, skipping duplicates and entries it
 * can't create. ShadowObjectAsyncCreator runs a supplier on a separate shadow thread and returns
 * its result only when it has the requested type. Objects saved on that thread are expected to be
 * invisible to the caller.
 */
package com.alibaba.csp.pts.util.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SpiServiceLoaderTest {

    public interface Greeter {
        String name();
    }

    public static class First implements Greeter {
        @Override
        public String name() {
            return "first";
        }
    }

    public static class Second implements Greeter {
        @Override
        public String name() {
            return "second";
        }
    }

    /**
     * The constructor always throws, standing for an implementation whose creation fails.
     */
    public static class Broken implements Greeter {
        public Broken() {
            throw new IllegalStateException("broken plugin");
        }

        @Override
        public String name() {
            return "broken";
        }
    }

    @Test
    void listedImplementationsAreCreatedInOrderAndBrokenOnesSkipped(@TempDir Path dir) throws Exception {
        Path services = dir.resolve("META-INF/services");
        Files.createDirectories(services);
        String prefix = SpiServiceLoaderTest.class.getName();
        // The file holds a comment line, a duplicate, a throwing class, an unresolvable name with
        // a trailing comment, and String, which is no Greeter.
        String lines = "# plugins\n" + prefix + "$Second\n" + prefix + "$Broken\n"
            + "no.such.Plugin  # missing\n" + prefix + "$First\n" + prefix + "$Second\n" + String.class.getName() + "\n";
        Files.write(services.resolve(Greeter.class.getName()), lines.getBytes(StandardCharsets.UTF_8));

        // The parent is the test's loader, so the Greeter types in the file resolve to the same
        // classes as the interface used here.
        URLClassLoader loader = new URLClassLoader(new URL[] {dir.toUri().toURL()}, getClass().getClassLoader());
        try {
            List<String> names = new ArrayList<String>();
            for (Greeter greeter : SpiServiceLoader.load(Greeter.class, loader)) {
                names.add(greeter.name());
            }
            // Second appears once, at its first position; Broken, the unresolvable name and String
            // are all expected to be skipped.
            assertEquals(Arrays.asList("second", "first"), names);
        } finally {
            loader.close();
        }
        // the interface's own loader does not see the temporary directory
        assertTrue(SpiServiceLoader.load(Greeter.class).isEmpty());
    }

    @Test
    void shadowThreadSeesOnlyItsOwnObjects() {
        // The calling test thread is not expected to count as a shadow thread.
        assertFalse(ShadowObjectAsyncCreator.isShadowThread());
        // This save happens outside a shadow thread and is expected to leave nothing behind that
        // getObject can return.
        ShadowObjectAsyncCreator.saveObject(StringBuilder.class, new StringBuilder("ignored"));
        // The supplier runs on a thread named after the requested type, saves an object there and
        // reads it back through getObject.
        Object built = ShadowObjectAsyncCreator.startAsync(() -> {
            StringBuilder saved = new StringBuilder(Thread.currentThread().getName());
            ShadowObjectAsyncCreator.saveObject(StringBuilder.class, saved);
            return ShadowObjectAsyncCreator.isShadowThread() ? ShadowObjectAsyncCreator.getObject(StringBuilder.class) : null;
        }, StringBuilder.class);
        assertEquals("pts-shadow-StringBuilder", String.valueOf(built));
        // The object saved on the shadow thread is expected to stay invisible to the calling
        // thread.
        assertNull(ShadowObjectAsyncCreator.getObject(StringBuilder.class));
        // A result that is not of the requested type gives null.
        assertNull(ShadowObjectAsyncCreator.startAsync(() -> "not a builder", StringBuilder.class));
        // An exception in the supplier is expected to give null rather than propagate.
        assertNull(ShadowObjectAsyncCreator.startAsync(() -> {
            throw new IllegalStateException("creation failed");
        }, StringBuilder.class));
    }
}
