/*
 * Locates the jar these classes were loaded from and lists its entries whose names match a
 * pattern, with their top directory trimmed off. getAgentJarPath turns the code-source URL into a
 * file path, which findAgentJarFileNames then opens as a JarFile.
 */
package com.taobao.csp.ahas.starter;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;

/**
 * Looks into the agent jar, the jar these starter classes are loaded from.
 */
public class PluginJarUtils {

    public static URL getAgentJarUrl() {
        return PluginJarUtils.class.getProtectionDomain().getCodeSource().getLocation();
    }

    public static String getAgentJarPath() {
        try {
            // Going through the URI decodes escapes such as %20, so a jar in a directory whose
            // name has a space still gets a usable path.
            return new File(getAgentJarUrl().toURI()).getPath();
        } catch (URISyntaxException e) {
            // Falls back to the raw URL path, which keeps any escapes.
            return getAgentJarUrl().getPath();
        }
    }

    /**
     * Names of the agent jar entries that match the pattern, relative to their top directory:
     * "plugins/pts/x.jar" gives "pts/x.jar".
     */
    public static List<String> findAgentJarFileNames(Pattern pattern) {
        List<String> names = new ArrayList<String>();
        try {
            JarFile agentJar = new JarFile(getAgentJarPath());
            try {
                Enumeration<JarEntry> entries = agentJar.entries();
                while (entries.hasMoreElements()) {
                    String name = entries.nextElement().getName();
                    if (pattern.matcher(name).matches()) {
                        // Keeps the part after the first slash. A name with no slash gives indexOf
                        // -1, so the whole name is kept.
                        names.add(name.substring(name.indexOf('/') + 1));
                    }
                }
            } finally {
                agentJar.close();
            }
        } catch (IOException e) {
            // Errors are only logged. The caller gets the names gathered so far, or an empty list
            // if the jar could not be opened.
            ConsoleLogger.error(PluginJarUtils.class, "Failed to read the agent jar " + getAgentJarUrl(), e);
        }
        return names;
    }
}
