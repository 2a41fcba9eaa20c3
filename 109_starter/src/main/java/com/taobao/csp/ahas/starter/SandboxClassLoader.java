package com.taobao.csp.ahas.starter;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Serves the agent core (the jars under core/ in the agent jar: service core, relocated sandbox core,
 * Guice...) apart from the application; its parent, the system loader, gives it the bridge and plugin
 * classes.
 */
public class SandboxClassLoader extends URLClassLoader {

    private static final Pattern CORE_JARS = Pattern.compile("core/(.*)\\.jar");

    private final String namespace;

    public SandboxClassLoader(String namespace) throws IOException {
        super(coreJarUrls(), ClassLoader.getSystemClassLoader());
        this.namespace = namespace;
    }

    private static URL[] coreJarUrls() throws IOException {
        List<URL> urls = new ArrayList<URL>();
        for (String name : PluginJarUtils.findAgentJarFileNames(CORE_JARS)) {
            File jar = EmbeddedJarUtil.getJarFileInAgent(name.substring(0, name.length() - ".jar".length()), "core");
            urls.add(jar.toURI().toURL());
        }
        return urls.toArray(new URL[0]);
    }

    @Override
    public String toString() {
        return "SandboxClassLoader[" + namespace + "]";
    }
}
