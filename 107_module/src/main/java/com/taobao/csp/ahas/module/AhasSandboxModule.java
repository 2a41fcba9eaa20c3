/*
 * Registers the agent's aspect plugins with the JVM sandbox when the module loads, and only logs
 * the other lifecycle callbacks. onLoad first hooks Spring Boot's Launcher class-loader creation,
 * then waits up to five seconds for configuration before loading plugins. Plugins come from each
 * PluginManager found through SPI, are grouped by type, and go into two watchers: one for
 * initializer and SENTINEL plugins, and one for routers and tracers. Each tracer that includes
 * bootstrap classes gets an extra watcher. Every watcher pairs a SandboxFilter and a
 * SandboxEventListener over one fresh AdviceEventRouter.
 */
package com.taobao.csp.ahas.module;

import com.alibaba.csp.pts.config.datasource.DataSourceContainer;
import com.alibaba.csp.pts.config.manager.SystemConfigManager;
import com.alibaba.csp.pts.util.resource.SpiServiceLoader;
import com.taobao.csp.ahas.module.dispatcher.AdviceEventRouter;
import com.taobao.csp.ahas.module.extend.AdviceAdapterListener;
import com.taobao.csp.ahas.module.sentinel.compatibility.SpringBootClassLoaderEventListener;
import com.taobao.csp.ahas.service.bridge.aop.AhasPluginUtils;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.plugin.PluginManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import pts.shade.com.alibaba.jvm.sandbox.api.Information;
import pts.shade.com.alibaba.jvm.sandbox.api.Module;
import pts.shade.com.alibaba.jvm.sandbox.api.ModuleLifecycle;
import pts.shade.com.alibaba.jvm.sandbox.api.event.Event;
import pts.shade.com.alibaba.jvm.sandbox.api.filter.Filter;
import pts.shade.com.alibaba.jvm.sandbox.api.resource.ModuleEventWatcher;
import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

@Information(id = "pts",
    version = "1.0",
    author = "module-dev", isActiveOnLoad = true)
public class AhasSandboxModule implements Module, ModuleLifecycle {

    private final static Logger LOGGER = LoggerFactory.getLogger(AhasSandboxModule.class);
    /**
     * Injected by the sandbox; every registration in this class goes through it, so it must be set
     * before onLoad runs.
     */
    @Resource
    private ModuleEventWatcher moduleEventWatcher;

    /**
     * Ids returned by the plugin watch calls, in registration order; a watch that fails inside a
     * try is logged and adds no id.
     */
    private List<Integer> watcherIds = new ArrayList<Integer>();

    /**
     * 用于处理 sentinel 开源版、云版冲突
     */
    private void handleSentinelOpenSourceCompatibility() {
        // Setting the environment variable AHAS_SENTINEL_OSSCPB_SKIP to true, in any letter case,
        // turns the Spring Boot hook off; any other value or an unset variable keeps it on.
        boolean skipHandle = "true".equalsIgnoreCase(System.getenv("AHAS_SENTINEL_OSSCPB_SKIP"));
        if (skipHandle) {
            return;
        }
        Filter filter = new Filter() {
            @Override
            public boolean doClassFilter(int access, String javaClassName, String superClassTypeJavaClassName,
                    String[] interfaceTypeJavaClassNameArray,
                    String[] annotationTypeJavaClassNameArray) {
                // Matches by suffix, so any class name ending in the Spring Boot Launcher's full
                // name is selected, including that class itself.
                return javaClassName.endsWith("org.springframework.boot.loader.Launcher");
            }

            @Override
            public boolean doMethodFilter(int access, String javaMethodName, String[] parameterTypeJavaClassNameArray,
                    String[] throwsTypeJavaClassNameArray, String[] annotationTypeJavaClassNameArray) {
                // Only createClassLoader overloads whose parameter list mentions java.util.List
                // are woven; parameters [java.util.List] render as "[java.util.List]", which
                // contains the text, while an overload taking only java.net.URL[] does not.
                if (!"createClassLoader".equalsIgnoreCase(javaMethodName)) {
                    return false;
                }
                return Arrays.toString(parameterTypeJavaClassNameArray).contains("java.util.List");
            }
        };
        // Only BEFORE events reach SpringBootClassLoaderEventListener, and this watcher's id is
        // not added to watcherIds.
        moduleEventWatcher.watch(filter, new SpringBootClassLoaderEventListener(), Event.Type.BEFORE);
        LOGGER.info("SentinelOpenSourceCompatibility filter injected");
    }

    @Override
    public void onLoad() {

        // Runs before the configuration wait and plugin loading, so the Launcher hook is in place
        // even when the wait below takes its full timeout.
        handleSentinelOpenSourceCompatibility();

        LOGGER.info("check configReceived ...");
        // Blocks the load for up to five seconds; on false, recovery() is called, which the log
        // describes as restoring config from a backup file.
        boolean received = DataSourceContainer.getInstance().waitConfigReceived(5, TimeUnit.SECONDS);
        if (received) {
            LOGGER.info("configReceived = true.");
        } else {
            LOGGER.info("configReceived = false, recovery config from backup file ...");
            DataSourceContainer.getInstance().recovery();
        }

        LOGGER.info("load ahas module start.");
        // Measures plugin registration only; the configuration wait above is not part of the
        // logged cost.
        long startTime = System.currentTimeMillis();

        LOGGER.info("register ahas plugin start.");
        loadAllAspectPlugins();

        LOGGER.info("register ahas plugin completed, cost {}ms", System.currentTimeMillis() - startTime);
        LOGGER.info("Load AHAS Sentinel module");
    }

    @Override
    public void loadCompleted() {
        LOGGER.info("AHAS Sentinel module loadCompleted");
    }

    @Override
    public void onUnload() throws Throwable {
        LOGGER.info("Unload AHAS Sentinel module");
    }

    @Override
    public void onActive() throws Throwable {
        LOGGER.info("Active ahas");
    }

    @Override
    public void onFrozen() throws Throwable {
        LOGGER.info("Frozen AHAS Sentinel module");
    }

    private void loadAllAspectPlugins() {
        // Each manager is processed on its own, so two managers produce separate routers and
        // watchers even for plugins of the same type.
        List<PluginManager> managers = SpiServiceLoader.load(PluginManager.class);
        // The pts types are requested; the Sentinel managers return their SENTINEL plugins whatever
        // the types asked for.
        List<PluginType> pluginTypes = Arrays.asList(PluginType.Router, PluginType.Tracer, PluginType.Initializer);
        for (PluginManager manager : managers) {
            // For a manager returning [Router A, Tracer B, Router C] the map is {Router: [A, C],
            // Tracer: [B]}; the Initializer and SENTINEL entries are then missing and read as null
            // below.
            Map<PluginType, List<AspectPlugin>> pluginsByType = loadAllPlugins(manager.getPlugins(pluginTypes));
            // Any list may be null when no plugin of that type was returned; both registrations
            // treat null as absent.
            registerPtsInitializersAndSentinel(pluginsByType.get(PluginType.Initializer), pluginsByType.get(PluginType.SENTINEL));
            registerRoutersAndTracers(pluginsByType.get(PluginType.Router), pluginsByType.get(PluginType.Tracer));
        }
    }

    /**
     * Groups plugins by getType() in one pass, keeping each type's plugins in the order the
     * manager returned them; the list passed in must not be null, and an empty list yields an
     * empty map.
     */
    private Map<PluginType, List<AspectPlugin>> loadAllPlugins(List<AspectPlugin> plugins) {
        Map<PluginType, List<AspectPlugin>> pluginsMap = new HashMap<PluginType, List<AspectPlugin>>();
        for (AspectPlugin plugin : plugins) {
            if (pluginsMap.get(plugin.getType()) == null) {
                pluginsMap.put(plugin.getType(), new ArrayList<AspectPlugin>());
            }
            pluginsMap.get(plugin.getType()).add(plugin);
        }
        return pluginsMap;
    }

    /**
     * The pts initializers and the sentinel plugins share one filter and one listener.
     */
    private void registerPtsInitializersAndSentinel(List<AspectPlugin> ptsInitPlugins, List<AspectPlugin> sentinelPlugins) {
        if (ptsInitPlugins == null && sentinelPlugins == null) {
            return;
        }
        // The filter records its matches in this router and the listener below reads them back, so
        // both must share this one instance; a separate router would leave the listener with no
        // plugins for any method.
        AdviceEventRouter router = new AdviceEventRouter();
        final SandboxFilter filter = new SandboxFilter(router);

        List<AspectPlugin> plugins = new ArrayList<AspectPlugin>();
        if (ptsInitPlugins != null) {
            plugins.addAll(ptsInitPlugins);
        }
        if (sentinelPlugins != null) {
            plugins.addAll(sentinelPlugins);
        }
        // 注册 pts initializer 与 sentinel 插件
        if (!plugins.isEmpty()) {
            for (AspectPlugin plugin : plugins) {
                // A disabled plugin is skipped before addPlugin, so its pointcut neither joins the
                // matching nor sets the filter's bootstrap or subclass flags.
                if (!AhasPluginUtils.shouldEnablePlugin(plugin.getClass())) {
                    LOGGER.info("Sentinel plugin disabled: " + plugin.getClass().getName());
                    continue;
                }
                filter.addPlugin(plugin);
                LOGGER.info("Sentinel plugin registered: " + plugin.getClass().getCanonicalName());
            }
        }

        // false stops the listener from consulting RouteConfigManager.enableAgent(), so
        // initializer and SENTINEL advice keeps running even when the agent is switched off.
        final AdviceAdapterListener listener = new AdviceAdapterListener(new SandboxEventListener(false, router));
        // A failed watch is only logged, so onLoad still goes on to routers and tracers. The watch
        // is requested even when every plugin was disabled; the empty filter then matches no
        // class.
        try {
            // 这里把所有事件都注册
            int watcherId = moduleEventWatcher.watch(filter, listener, Event.Type.BEFORE, Event.Type.RETURN,
                                                     Event.Type.THROWS);
            watcherIds.add(watcherId);
            LOGGER.info("register initializer and sentinel finished.");
        } catch (Throwable e) {
            LOGGER.warn("register initializer and sentinel failed", e);
        }
    }

    private void registerRoutersAndTracers(List<AspectPlugin> routerPlugins, List<AspectPlugin> tracerPlugins) {
        if (routerPlugins == null && tracerPlugins == null) {
            return;
        }
        // Reaching here means at least one list was non-null; nulls become empty lists so the
        // loops below need no checks.
        routerPlugins = routerPlugins == null ? new ArrayList<AspectPlugin>() : routerPlugins;
        tracerPlugins = tracerPlugins == null ? new ArrayList<AspectPlugin>() : tracerPlugins;
        AdviceEventRouter router = new AdviceEventRouter();
        final SandboxFilter filter = new SandboxFilter(router);

        for (AspectPlugin plugin : routerPlugins) {
            if (!AhasPluginUtils.shouldEnablePlugin(plugin.getClass())) {
                LOGGER.info("Plugin disabled: " + plugin.getClass().getName());
                continue;
            }
            LOGGER.info("register router {}", plugin.getClass().getName());
            filter.addPlugin(plugin);
        }

        // With provider "arms" no tracer is registered, bootstrap ones included, while routers
        // still are.
        String provider = SystemConfigManager.getTracingProvider();
        if (!"arms".equals(provider)) {//provider 为 arms 时不注册 tracer
            // Only the key "other" is ever used, so this map holds at most one list.
            Map<String, List<AspectPlugin>> groups = new HashMap<String, List<AspectPlugin>>(5);
            for (AspectPlugin plugin : tracerPlugins) {
                if (!AhasPluginUtils.shouldEnablePlugin(plugin.getClass())) {
                    LOGGER.info("Plugin disabled: " + plugin.getClass().getName());
                    continue;
                }
                // 包含 bootstrap 类的插件单独注册
                if (plugin.getPointcut().isIncludeBootstrap()) {
                    // Each tracer that includes bootstrap classes gets its own router, filter,
                    // listener and watcher, which keeps addPlugin from turning on includeBootstrap
                    // in the shared filter on its behalf.
                    AdviceEventRouter jdkPluginsRouter = new AdviceEventRouter();
                    SandboxFilter jdkPluginsFilter = new SandboxFilter(jdkPluginsRouter);
                    LOGGER.info("register tracer {}", plugin.getClass().getName());
                    jdkPluginsFilter.addPlugin(plugin);
                    AdviceAdapterListener jdkPluginsListener = new AdviceAdapterListener(new SandboxEventListener(true, jdkPluginsRouter));
                    int watcherIdOfJdkPlugins = moduleEventWatcher.watch(jdkPluginsFilter, jdkPluginsListener, Event.Type.BEFORE,
                                                                         Event.Type.RETURN, Event.Type.THROWS);
                    watcherIds.add(watcherIdOfJdkPlugins);
                    continue;
                }
                List<AspectPlugin> container = groups.get("other");
                if (container == null) {
                    container = new ArrayList<AspectPlugin>(50);
                    groups.put("other", container);
                }
                container.add(plugin);
            }
            // groups.get("other") is null when every tracer was disabled or bootstrap-bound.
            List<AspectPlugin> others = groups.containsKey("other") ? groups.get("other") : new ArrayList<AspectPlugin>();
            for (AspectPlugin otherPlugin : others) {
                LOGGER.info("register tracer {}", otherPlugin.getClass().getName());
                filter.addPlugin(otherPlugin);
            }
        } else {
            LOGGER.info("tracing provider is arms, skip register tracers.");
        }
        // true makes the listener ignore all advice while RouteConfigManager.enableAgent() is
        // false; the bootstrap tracer listeners above are built the same way.
        final AdviceAdapterListener listener = new AdviceAdapterListener(new SandboxEventListener(true, router));
        // As with initializers, a failed watch is only logged, and a watcher is still requested
        // when the filter received no plugins.
        try {
            // 这里把所有事件都注册
            int watcherId = moduleEventWatcher.watch(filter, listener, Event.Type.BEFORE, Event.Type.RETURN,
                                                     Event.Type.THROWS);
            watcherIds.add(watcherId);
            LOGGER.info("register router&tracer finished.");
        } catch (Throwable e) {
            LOGGER.warn("register router&tracer failed", e);
        }
    }

}
