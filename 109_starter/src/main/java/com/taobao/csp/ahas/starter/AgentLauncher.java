/*
 * Boots the agent at JVM start or attach. It checks the Java version and puts the embedded spy,
 * bridge and plugin jars on the bootstrap and system class paths. It then publishes environment
 * properties and drives the logging, plugin metadata, SPI service and sandbox initializers through
 * one SandboxClassLoader. The steps run in a fixed order inside one try block, so the first
 * failure skips the rest and is only logged. The static jdk8OrHigher flag is set in launch and
 * read by addPluginsToClassPath to hold back plugins listed in JDK8_PLUGIN_SET.
 */
package com.taobao.csp.ahas.starter;

import com.taobao.csp.ahas.starter.initializer.AhasPluginMetadataInitializer;
import com.taobao.csp.ahas.starter.initializer.LogbackInitializer;
import com.taobao.csp.ahas.starter.initializer.SandboxAgentInitializer;
import com.taobao.csp.ahas.starter.initializer.SentinelLogbackInitializer;
import com.taobao.csp.ahas.starter.initializer.SpiServiceInitializer;
import com.taobao.csp.ahas.starter.initializer.SystemEnvInitializer;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.regex.Pattern;

public class AgentLauncher {

    /**
     * Matches embedded jar names under plugins/pts/ or plugins/sentinel/, so both plugin families
     * are candidates for the system class path.
     */
    public final static Pattern PATTERN = Pattern.compile("plugins/(pts|sentinel)/(.*).jar");

    /**
     * Fragments of plugin names that are held back on JVMs older than 1.8; inJdk8PluginSet matches
     * them with contains, not equality.
     */
    private static final Set<String> JDK8_PLUGIN_SET = new HashSet<String>(
            Arrays.asList("sentinel-apache-dubbo-plugin", "sentinel-spring-cloud-gateway-adapter", "sentinel-grpc-adapter")
    );

    /**
     * Starts true so a failed version check holds nothing back; launch sets it before
     * addPluginsToClassPath reads it.
     */
    private static boolean jdk8OrHigher = true;

    private static boolean isJdkNOrHigher(double ver) {
        String version = System.getProperty("java.version");
        if (version == null || version.isEmpty()) {
            version = System.getProperty("java.specification.version");
        }
        version = version.replaceAll("_", ".");
        String[] strings = version.split("\\.");
        int tokenSize = 2;
        if (strings.length > tokenSize) {
            version = strings[0] + "." + strings[1];
        }
        int result = Double.compare(Double.parseDouble(version), ver);
        return result >= 0;
    }

    public static void launch(String agentArgs, Instrumentation inst) {
        try {
            jdk8OrHigher = isJdkNOrHigher(1.8);
            if (!jdk8OrHigher) {
                System.out.println("Current JDK version < 1.8, some of the AHAS plugins will not be activated");
            }
        }
        catch (Exception ex) {
            System.err.println("Failed to resolve JDK version, java.version=" + System.getProperty("java.version"));
        }

        long startTime = System.currentTimeMillis();
        ConsoleLogger.info(AgentLauncher.class, "ahas agent starting ...");
        try {
            // Jars go onto the class paths before any reflective call loads classes from them, and
            // SystemEnvInitializer must precede LogbackInitializer, which reads pts.agentHome.
            clearTemporaryDirectory();
            addSandboxSpyToClassPath(inst);
            addAgentCoreToClassPath(inst);
            Set<URL> pluginPathSet = addPluginsToClassPath(inst);
            SystemEnvInitializer.getInstance().init(inst, agentArgs);

            // The same loader instance is handed to every later initializer, so they all resolve
            // agent classes from one place.
            SandboxClassLoader classLoader = new SandboxClassLoader("pts");
            SentinelLogbackInitializer.init(classLoader);
            LogbackInitializer.getInstance().init(inst, agentArgs, classLoader);

            if (pluginPathSet != null && !pluginPathSet.isEmpty()) {
                AhasPluginMetadataInitializer.updatePluginPathSet(classLoader, pluginPathSet);
            }

            Long spiStart = System.currentTimeMillis();
            SpiServiceInitializer.getInstance().init(inst, agentArgs, classLoader);
            Long spiEnd = System.currentTimeMillis();
            System.out.println("AHAS Java agent SPI service cost " + (spiEnd - spiStart));

            Long sanboxStart = System.currentTimeMillis();
            SandboxAgentInitializer.getInstance().init(inst, agentArgs, classLoader);
            Long sandboxEnd = System.currentTimeMillis();
            System.out.println("AHAS Java agent sandbox service cost " + (sandboxEnd - sanboxStart));
        } catch (Throwable e) {
            ConsoleLogger.error(AgentLauncher.class, "AHAS Java agent start failed.", e);
        } finally {
            long elapsed = System.currentTimeMillis() - startTime;
            ConsoleLogger.info(AgentLauncher.class, "AHAS Java agent start cost " + elapsed + " ms.");
        }
    }

    private static void clearTemporaryDirectory() {
        EmbeddedJarUtil.clearTemporaryDirectory();
    }

    private static void addSandboxSpyToClassPath(Instrumentation inst) throws IOException {
        JarFile jarFile =
                new JarFile(EmbeddedJarUtil.getJarFileInAgent("pts-sandbox-spy", "libs"));
        // The spy jar goes onto the bootstrap search path so classes loaded by the bootstrap
        // loader can see it; the bridge jars below go only on the system path.
        inst.appendToBootstrapClassLoaderSearch(jarFile);
    }

    private static void addAgentCoreToClassPath(Instrumentation inst) throws IOException {
        String[] bridges = new String[] {
                "ahas-service-bridge",
                "ahas-sentinel-bridge"
        };
        for (String name : bridges) {
            JarFile jarFileInAgent =
                    new JarFile(EmbeddedJarUtil.getJarFileInAgent(name, "ahas-bridge"));
            inst.appendToSystemClassLoaderSearch(jarFileInAgent);
        }
    }

    /**
     * Returns the URLs of the plugin jars it resolved, which launch later passes to
     * AhasPluginMetadataInitializer; a jar that fails to resolve or open is logged and the loop
     * moves on.
     */
    private static Set<URL> addPluginsToClassPath(Instrumentation inst) {
        Set<URL> addedPathSet = new HashSet<URL>();
        List<String> pluginJars = PluginJarUtils.findAgentJarFileNames(PATTERN);
        for (String pluginJar : pluginJars) {
            JarFile jarFile;
            try {
                String name = pluginJar.replace(".jar", "");
                // Always skipped are the web-servlet, dubbo and starter adapters. Gateway and zuul
                // adapters load only if ahas.sentinel.agent.gateway.adapter.enabled is set to
                // something other than false, its default. Gateway and zuul starter plugins load
                // unless ahas.sentinel.agent.gateway.starter.enabled is exactly false. On older
                // JVMs, names in JDK8_PLUGIN_SET are skipped as well.
                if (name.contains("sentinel-web-servlet")
                        || name.contains("sentinel-dubbo-adapter")
                        || name.contains("sentinel-apache-dubbo-adapter")
                        || name.contains("sentinel-starter-adapter")
                        || name.contains("sentinel-springcloudgateway-starter-adapter")
                        || name.contains("sentinel-zuul-starter-adapter")
                        || ((name.contains("sentinel-spring-cloud-gateway-adapter")
                        || name.contains("sentinel-zuul-adapter"))
                        && "false".equals(System.getProperty("ahas.sentinel.agent.gateway.adapter.enabled", "false")))
                        || ((name.contains("sentinel-spring-cloud-gateway-plugin")
                        || name.contains("sentinel-zuul-starter-plugin"))
                        && "false".equals(System.getProperty("ahas.sentinel.agent.gateway.starter.enabled", "true")))
                        || (!jdk8OrHigher && inJdk8PluginSet(name))) {
                    continue;
                }
                // A name carrying a directory is split at the last separator: with / as the
                // separator, sentinel/foo gives folder sentinel and name foo, while a bare name
                // leaves pathInJar null.
                int sepIdx = name.lastIndexOf(File.separatorChar);
                String pathInJar = null;
                if (sepIdx >= 0) {
                    pathInJar = name.substring(0, sepIdx);
                    name = name.substring(sepIdx + 1);
                }
                File pluginFile = EmbeddedJarUtil.getJarFileInAgent(pathInJar, name, "plugins");
                addedPathSet.add(pluginFile.toURI().toURL());
                jarFile = new JarFile(pluginFile);
                inst.appendToSystemClassLoaderSearch(jarFile);
            } catch (Exception e) {
                ConsoleLogger.warn(AgentLauncher.class, "Failed to put plugin to AppClassLoader: " + pluginJar);
                e.printStackTrace();
            }
        }
        return addedPathSet;
    }

    private static boolean inJdk8PluginSet(String name) {
        for (String prefixToIgnore : JDK8_PLUGIN_SET) {
            if (name.contains(prefixToIgnore)) {
                return true;
            }
        }
        return false;
    }
}
