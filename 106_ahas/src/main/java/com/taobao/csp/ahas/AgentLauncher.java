/*
 * Boots the sandbox core inside a JVM agent: launch merges a feature string from the system
 * property pts.sandboxCoreFeatureString with the agent arguments into one configuration. It then
 * wires the instrumentation, a loaded-class data source and a provider manager into a core module
 * manager. The spy namespace is set before the module manager is reset, so reset runs with the
 * namespace already in place.
 */
package com.taobao.csp.ahas;

import java.lang.instrument.Instrumentation;

import pts.shade.com.alibaba.jvm.sandbox.core.CoreConfigure;
import pts.shade.com.alibaba.jvm.sandbox.core.manager.ProviderManager;
import pts.shade.com.alibaba.jvm.sandbox.core.manager.impl.DefaultCoreLoadedClassDataSource;
import pts.shade.com.alibaba.jvm.sandbox.core.manager.impl.DefaultCoreModuleManager;
import pts.shade.com.alibaba.jvm.sandbox.core.manager.impl.DefaultProviderManager;
import pts.shade.com.alibaba.jvm.sandbox.core.util.SpyUtils;
import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

/**
 * ahas agent 启动器
 *
 */
public class AgentLauncher {
    private static Logger LOGGER = LoggerFactory.getLogger(AgentLauncher.class);

    public static void launch(String agentArgs, Instrumentation inst) {
        long startTime = System.currentTimeMillis();
        LOGGER.info("AHAS jvm-sandbox agent starting ...");
        try {
            // May be null when the property is not set; it is passed unchanged to
            // CoreConfigure.toConfigure.
            String featureString = System.getProperty("pts.sandboxCoreFeatureString");

            // 由特性串与agent参数构造核心配置
            final CoreConfigure cfg = CoreConfigure.toConfigure(featureString, agentArgs);

            // 已加载类的数据源
            final DefaultCoreLoadedClassDataSource loadedClassDataSource
                    = new DefaultCoreLoadedClassDataSource(inst, true);


            // 构造provider管理器
            final ProviderManager providerManager = new DefaultProviderManager(cfg);


            final DefaultCoreModuleManager coreModuleManager = new DefaultCoreModuleManager(cfg, inst,
                    loadedClassDataSource, providerManager);

            // 初始化SpyUtils的命名空间
            SpyUtils.init(cfg.getNamespace());

            // 启动模块管理
            coreModuleManager.reset();

        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            // Any failure during setup is logged and rethrown as a RuntimeException, so the caller
            // of launch sees the launch fail.
            throw new RuntimeException(e);
        } finally {
            // Runs on success and failure alike, so the elapsed time is logged even when launch
            // throws.
            final long rt = System.currentTimeMillis() - startTime;
            LOGGER.info("AHAS jvm-sandbox agent start cost {}ms", rt);
        }
    }

}
