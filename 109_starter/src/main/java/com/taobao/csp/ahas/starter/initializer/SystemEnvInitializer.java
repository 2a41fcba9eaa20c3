/*
 * Publishes process and layout facts as system properties for the later initializers: agent home,
 * process ID, hostname, a semicolon-delimited sandbox feature string and a list of pts plugin jar
 * URLs. init sets them in a fixed order because resolveSandboxCoreFeatureString reads
 * pts.agentHome, which must already hold the resolved value. Other initializers read the first
 * three through AbstractInitializer.
 */
package com.taobao.csp.ahas.starter.initializer;

import com.taobao.csp.ahas.starter.ConsoleLogger;
import com.taobao.csp.ahas.starter.EmbeddedJarUtil;
import com.taobao.csp.ahas.starter.PluginJarUtils;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.util.List;
import java.util.regex.Pattern;

public class SystemEnvInitializer extends AbstractInitializer {

    private static final String LAUNCH_MODE_AGENT = "agent";
    private static final String LAUNCH_MODE_ATTACH = "attach";

    /**
     * Narrower than AgentLauncher.PATTERN: only jars under plugins/pts/ go into the sandbox plugin
     * list.
     */
    public final static Pattern PATTERN = Pattern.compile("plugins/pts/(.*).jar");

    private static final SystemEnvInitializer INSTANCE = new SystemEnvInitializer();

    public static SystemEnvInitializer getInstance() {
        return INSTANCE;
    }

    public void init(Instrumentation inst, String agentArgs) {
        System.setProperty("pts.agentHome", resolveAgentHome());
        System.setProperty("pts.processId", resolveProcessId());
        System.setProperty("pts.hostname", resolveHostname());
        System.setProperty("pts.sandboxCoreFeatureString", resolveSandboxCoreFeatureString());
        System.setProperty("pts.sandboxPlugins", resolveSandboxPlugins());
    }

    /**
     * The runtime name is split at @; for 1234@host1 this returns host1, and a name without @
     * yields an empty string.
     */
    private String resolveHostname() {
        String processInfo = ManagementFactory.getRuntimeMXBean().getName();
        if (processInfo == null || processInfo.trim().isEmpty()) {
            return "";
        }
        if (processInfo.indexOf("@") == -1) {
            return "";
        }
        String[] split = processInfo.split("@");
        String hostname = split[1];
        if (hostname == null || hostname.trim().isEmpty()) {
            hostname = "";
        }
        return hostname;
    }

    /**
     * Parses the same way as resolveHostname but keeps the part before @, so 1234@host1 gives
     * 1234.
     */
    private String resolveProcessId() {
        String processInfo = ManagementFactory.getRuntimeMXBean().getName();
        if (processInfo == null || processInfo.trim().isEmpty()) {
            return "";
        }
        if (processInfo.indexOf("@") == -1) {
            return "";
        }
        String[] split = processInfo.split("@");
        String processId = split[0];
        if (processId == null || processId.trim().isEmpty()) {
            processId = "";
        }
        return processId;
    }

    /**
     * An explicitly set pts.agentHome is kept; otherwise the directory containing the agent jar is
     * used, and a missing jar URL aborts startup.
     */
    private String resolveAgentHome() {
        String agentHome = System.getProperty("pts.agentHome");
        if (agentHome != null && !agentHome.isEmpty()) {
            return agentHome;
        }

        URL agentJar = PluginJarUtils.getAgentJarUrl();
        if (agentJar == null) {
            throw new RuntimeException("pts agent home init failed.");
        }

        return new File(PluginJarUtils.getAgentJarPath()).getParent();
    }

    /**
     * Takes D, the directory holding the embedded sandbox module, and yields system_module=D,
     * mode=agent, sandbox_home from pts.agentHome, provider=D/provider, namespace=pts and
     * unsafe.enable=true, with every key set between semicolons.
     */
    private String resolveSandboxCoreFeatureString() {
        try {
            String sandboxHome = System.getProperty("pts.agentHome");
            File module = EmbeddedJarUtil.getJarFileInAgent("ahas-sandbox-module", "sandbox-module");
            String systemModule = module.getParent();
            String provider = getProviderHome(module);
            return String.format(";system_module=%s"
                    + ";mode=%s"
                    + ";sandbox_home=%s"
                    + ";provider=%s"
                    + ";namespace=%s"
                    + ";unsafe.enable=true;",
                    systemModule,
                    LAUNCH_MODE_AGENT,
                    sandboxHome,
                    provider,
                    "pts");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates the provider directory next to the module when it is absent and returns its path.
     */
    private String getProviderHome(File module) {
        String provider = module.getParentFile().getPath() + File.separator + "provider";
        File providerDir = new File(provider);
        if (!providerDir.exists()) {
            providerDir.mkdirs();
        }
        return provider;
    }

    /**
     * Each matched jar adds file:<path>; so two jars give file:A;file:B; and none gives an empty
     * string; a jar that cannot be located is logged and left out.
     */
    private String resolveSandboxPlugins() {
        StringBuilder builder = new StringBuilder();
        List<String> pluginJars = PluginJarUtils.findAgentJarFileNames(PATTERN);
        for (String pluginJar : pluginJars) {
            String jarName = pluginJar.replace(".jar", "");
            try {
                String url = "file:" + EmbeddedJarUtil.getJarFileInAgent(jarName, "plugins");
                builder.append(url)
                        .append(";");
            } catch (IOException e) {
                ConsoleLogger.warn(SystemEnvInitializer.class, "plugin not found, " + pluginJar);
            }
        }
        return builder.toString();
    }

}
