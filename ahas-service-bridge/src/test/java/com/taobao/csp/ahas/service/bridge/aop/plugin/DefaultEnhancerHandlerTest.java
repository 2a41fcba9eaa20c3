/*
 * Checks that DefaultEnhancerHandler loads a handler class by name from a registered plugin jar.
 * It uses a PluginClassLoader whose parent is the application loader from the invoke event, so the
 * handler sees library classes that only that loader can reach. beforeAdvice on a DefaultEnhancer
 * drives it; a second call with the same application loader is expected to reuse the same handler
 * loader. A discarded application loader is expected to be collected despite that cache.
 * PluginJarUtils' cached plugin URLs are shared static state and are reset after each test.
 */
package com.taobao.csp.ahas.service.bridge.aop.plugin;

import com.taobao.csp.ahas.service.bridge.classloader.PluginClassLoader;
import com.taobao.csp.ahas.service.bridge.fixture.Lib;
import com.taobao.csp.ahas.service.bridge.fixture.LibHandler;
import com.taobao.csp.ahas.service.bridge.util.PluginJarUtils;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

class DefaultEnhancerHandlerTest {

    /**
     * JUnit creates a fresh directory per test, so the copied classes from one test don't leak
     * into another.
     */
    @TempDir
    Path temp;

    /**
     * Copies a compiled test class into a directory of its own, as if it were in its own jar.
     */
    private URL classDir(String dir, Class<?> clazz) throws Exception {
        // Turns the class name into the path of its class file, as a class loader would look it
        // up.
        String resource = clazz.getName().replace('.', '/') + ".class";
        Path file = temp.resolve(dir).resolve(resource);
        Files.createDirectories(file.getParent());
        // The class file bytes come from the loader that defined the test fixture.
        InputStream in = clazz.getClassLoader().getResourceAsStream(resource);
        try {
            Files.copy(in, file);
        } finally {
            in.close();
        }
        // The directory root, not the file, is returned so a URLClassLoader can find the class
        // under its package path.
        return temp.resolve(dir).toUri().toURL();
    }

    @AfterEach
    void forgetPluginJars() {
        // PluginJarUtils keeps plugin URLs in static state, so they are cleared to leave other
        // tests unaffected.
        PluginJarUtils.updateCachedPluginUrls(Collections.<URL>emptySet());
    }

    @Test
    void handlerIsLoadedByNameWhereTheLibraryIsVisible() throws Exception {
        URL pluginJar = classDir("plugin", LibHandler.class);
        URL libraryJar = classDir("library", Lib.class);
        PluginJarUtils.updateCachedPluginUrls(new HashSet<URL>(Collections.singleton(pluginJar)));

        // The application's loader alone sees the library; the system class path hides it.
        final String fixtures = Lib.class.getPackage().getName() + ".";
        // This parent refuses every class in the fixtures package, so only appLoader's library
        // directory can supply Lib.
        ClassLoader hiding = new ClassLoader(ClassLoader.getSystemClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (name.startsWith(fixtures)) {
                    throw new ClassNotFoundException(name);
                }
                return super.loadClass(name, resolve);
            }
        };
        ClassLoader appLoader = new URLClassLoader(new URL[] {libraryJar}, hiding);

        // The handler is named as a string, so it is looked up through the plugin loader rather
        // than taken from the test class path.
        Enhancer enhancer = new DefaultEnhancer(new DefaultEnhancerHandler(LibHandler.class.getName()));
        Object[] args = new Object[2];
        InvokeEvent event = new InvokeEvent();
        event.setClassLoader(appLoader);
        event.setClassName(Lib.class.getName());
        event.setMethodArgs(args);
        enhancer.beforeAdvice(event);

        // The handler left in args[0] an object whose class came from appLoader, and in args[1]
        // the loader used for the handler.
        assertSame(appLoader, args[0].getClass().getClassLoader());
        PluginClassLoader handlerLoader = assertInstanceOf(PluginClassLoader.class, args[1]);
        assertSame(appLoader, handlerLoader.getParent());
        // The handler class from that loader is a separate copy, defined from the plugin
        // directory.
        assertNotSame(LibHandler.class, handlerLoader.loadClass(LibHandler.class.getName()));

        // One handler per application loader: the same loader again reuses it.
        enhancer.beforeAdvice(event);
        assertSame(handlerLoader, args[1]);

        // A discarded application loader is collected although its handler was cached.
        WeakReference<ClassLoader> discarded = new WeakReference<ClassLoader>(appLoader);
        // Every strong reference the test holds to appLoader is cleared before collection is
        // forced.
        appLoader = null;
        event = null;
        args = null;
        handlerLoader = null;
        for (int i = 0; i < 100 && discarded.get() != null; i++) {
            System.gc();
            Thread.sleep(10);
        }
        // Collection shows that the handler cache does not keep the application loader alive.
        assertNull(discarded.get());
    }
}
