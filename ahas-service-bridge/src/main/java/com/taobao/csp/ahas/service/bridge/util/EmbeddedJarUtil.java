package com.taobao.csp.ahas.service.bridge.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.CodeSource;

/**
 * Gives jars embedded in the agent jar as files, e.g. to add them to an application's class
 * loader. Uses only JDK classes.
 * <p>
 * The agent jar is on the system class path, so an embedded jar is found as the resource
 * "&lt;dir&gt;/&lt;name&gt;.jar". It is extracted to "&lt;dir&gt;/&lt;name&gt;.jar" under the
 * directory the starter extracted this bridge jar to ("&lt;root&gt;/ahas-bridge/"), or under a
 * temporary directory when this class does not come from there; a file already present is reused.
 */
public class EmbeddedJarUtil {

    private static final String BRIDGE_DIR = "ahas-bridge";

    private static final String SENTINEL_PLUGIN_DIR = "plugins/sentinel";

    private static File extractRoot;

    /**
     * Whether {@link #extractRoot} is a temporary directory of this process, removed at exit.
     */
    private static boolean temporaryRoot;

    private EmbeddedJarUtil() {
    }

    /**
     * @param name jar name without ".jar", e.g. "ahas-switch-core"
     * @param dir  directory in the agent jar, e.g. "libs"
     * @throws FileNotFoundException when the agent jar has no such entry
     */
    public static File getJarFileInAgent(String name, String dir) throws IOException {
        return extract(dir + "/" + name + ".jar", null);
    }

    /**
     * A Sentinel adapter jar embedded under plugins/sentinel, which the starter does not put on a
     * class path itself.
     *
     * @param jarBaseName jar name without ".jar", e.g. "sentinel-starter-adapter-1.0.0"
     * @param classLoader loader the jar is looked up through first (it normally delegates to the
     *                    system class path), may be null
     * @throws FileNotFoundException when the agent jar has no such entry
     */
    public static File getSentinelPluginJarFileInAgent(String jarBaseName, ClassLoader classLoader)
        throws IOException {
        return extract(SENTINEL_PLUGIN_DIR + "/" + jarBaseName + ".jar", classLoader);
    }

    private static synchronized File extract(String entry, ClassLoader classLoader) throws IOException {
        File file = new File(getExtractRoot(), entry.replace('/', File.separatorChar));
        if (file.isFile() && file.length() > 0) {
            return file;
        }
        URL url = classLoader == null ? null : classLoader.getResource(entry);
        if (url == null) {
            url = ClassLoader.getSystemResource(entry);
        }
        if (url == null) {
            throw new FileNotFoundException(entry + " not found in the agent jar");
        }
        File dir = file.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create directory " + dir);
        }
        if (temporaryRoot) {
            // Registered outermost first, so that at exit files go before their directories.
            deleteOnExit(dir);
            file.deleteOnExit();
        }
        // Written aside and renamed, so a reader never sees a half-written jar.
        File part = File.createTempFile(file.getName(), ".part", dir);
        InputStream in = url.openStream();
        try {
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        if (!part.renameTo(file) && !(file.isFile() && file.length() > 0)) {
            part.delete();
            throw new IOException("Cannot write " + file);
        }
        part.delete();
        return file;
    }

    private static File getExtractRoot() throws IOException {
        if (extractRoot == null) {
            File root = bridgeExtractRoot();
            if (root == null) {
                root = File.createTempFile("ahas-agent", "");
                if (!root.delete() || !root.mkdirs()) {
                    throw new IOException("Cannot create directory " + root);
                }
                root.deleteOnExit();
                temporaryRoot = true;
            }
            extractRoot = root;
        }
        return extractRoot;
    }

    private static void deleteOnExit(File dir) {
        if (dir != null && !dir.equals(extractRoot)) {
            deleteOnExit(dir.getParentFile());
            dir.deleteOnExit();
        }
    }

    /**
     * @return the root the starter extracted the bridge jar under, or null when this class is not
     * loaded from "&lt;root&gt;/ahas-bridge/*.jar"
     */
    private static File bridgeExtractRoot() {
        try {
            CodeSource codeSource = EmbeddedJarUtil.class.getProtectionDomain().getCodeSource();
            if (codeSource == null || codeSource.getLocation() == null) {
                return null;
            }
            File location = new File(codeSource.getLocation().toURI());
            File dir = location.getParentFile();
            if (location.isFile() && dir != null && BRIDGE_DIR.equals(dir.getName())) {
                return dir.getParentFile();
            }
        } catch (Exception e) {
            // not a local file: fall back to a temporary directory
        }
        return null;
    }
}
