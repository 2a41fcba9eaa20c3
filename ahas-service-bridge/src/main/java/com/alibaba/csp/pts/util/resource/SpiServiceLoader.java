package com.alibaba.csp.pts.util.resource;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

/**
 * Creates the implementations listed in {@code META-INF/services/<interface name>} files, in the
 * order of the files and of their lines. An entry that cannot be loaded or created is logged and
 * skipped, so one broken plugin does not keep the others out.
 */
public final class SpiServiceLoader {

    private static final Logger LOGGER = LoggerFactory.getLogger(SpiServiceLoader.class);

    private static final String PREFIX = "META-INF/services/";

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private SpiServiceLoader() {
    }

    /**
     * Looks the files up through the loader of the service interface itself (the system loader
     * when that is the bootstrap loader).
     */
    public static <T> List<T> load(Class<T> service) {
        ClassLoader classLoader = service.getClassLoader();
        if (classLoader == null) {
            classLoader = ClassLoader.getSystemClassLoader();
        }
        return load(service, classLoader);
    }

    public static <T> List<T> load(Class<T> service, ClassLoader classLoader) {
        List<T> instances = new ArrayList<T>();
        for (String className : readClassNames(service, classLoader)) {
            try {
                Class<?> clazz = Class.forName(className, false, classLoader);
                if (!service.isAssignableFrom(clazz)) {
                    LOGGER.warn("[SpiServiceLoader] {} is not a {}, skipped", className, service.getName());
                    continue;
                }
                instances.add(service.cast(clazz.getConstructor().newInstance()));
            } catch (Throwable e) {
                LOGGER.warn("[SpiServiceLoader] cannot create " + className + " for " + service.getName(), e);
            }
        }
        return instances;
    }

    private static Set<String> readClassNames(Class<?> service, ClassLoader classLoader) {
        Set<String> classNames = new LinkedHashSet<String>();
        try {
            Enumeration<URL> files = classLoader.getResources(PREFIX + service.getName());
            while (files.hasMoreElements()) {
                URL file = files.nextElement();
                InputStream in = file.openStream();
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, UTF8));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        int comment = line.indexOf('#');
                        String className = (comment >= 0 ? line.substring(0, comment) : line).trim();
                        if (!className.isEmpty()) {
                            classNames.add(className);
                        }
                    }
                } finally {
                    in.close();
                }
            }
        } catch (Exception e) {
            LOGGER.warn("[SpiServiceLoader] cannot read the service files of " + service.getName(), e);
        }
        return classNames;
    }
}
