package com.taobao.csp.ahas.starter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Extracts the jars embedded in the agent jar into a temporary directory of this process,
 * keeping their path inside the agent jar, e.g. libs/pts-sandbox-spy.jar.
 */
public class EmbeddedJarUtil {

    private static File temporaryDirectory;

    /**
     * Wipes this process's extraction directory, left over from an earlier process with the same id.
     * The directory is deleted again when the JVM exits.
     */
    public static synchronized void clearTemporaryDirectory() {
        delete(getTemporaryDirectory());
    }

    /**
     * Gives {@code <dir>/<name>.jar}, extracted; name may hold a sub-path such as "pts/x".
     */
    public static File getJarFileInAgent(String name, String dir) throws IOException {
        return getJarFileInAgent(null, name, dir);
    }

    /**
     * Gives {@code <dir>/<pathInJar>/<name>.jar}, extracted; pathInJar may be null.
     */
    public static synchronized File getJarFileInAgent(String pathInJar, String name, String dir) throws IOException {
        String entryName = dir + "/" + (pathInJar == null ? "" : pathInJar + "/") + name + ".jar";
        File file = new File(getTemporaryDirectory(), entryName);
        if (file.exists()) {
            return file;
        }
        JarFile agentJar = new JarFile(new File(PluginJarUtils.getAgentJarPath()));
        try {
            JarEntry entry = agentJar.getJarEntry(entryName);
            if (entry == null) {
                throw new IOException(entryName + " not found in the agent jar " + agentJar.getName());
            }
            file.getParentFile().mkdirs();
            InputStream in = agentJar.getInputStream(entry);
            OutputStream out = new FileOutputStream(file);
            boolean copied = false;
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                out.close();
                copied = true;
            } finally {
                try {
                    out.close();
                    in.close();
                } finally {
                    if (!copied) {
                        file.delete();
                    }
                }
            }
            return file;
        } finally {
            agentJar.close();
        }
    }

    private static File getTemporaryDirectory() {
        if (temporaryDirectory == null) {
            String process = ManagementFactory.getRuntimeMXBean().getName();
            int at = process.indexOf('@');
            String pid = at > 0 ? process.substring(0, at) : process;
            File base = new File(System.getProperty("java.io.tmpdir"), "ahas-agent-" + System.getProperty("user.name"));
            temporaryDirectory = new File(base, pid);
            final File directory = temporaryDirectory;
            Runtime.getRuntime().addShutdownHook(new Thread("ahas-agent-cleaner") {
                @Override
                public void run() {
                    delete(directory);
                }
            });
        }
        return temporaryDirectory;
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
