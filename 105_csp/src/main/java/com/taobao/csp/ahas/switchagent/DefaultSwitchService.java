/*
 * Starts the switch agent when it is enabled. It initializes the ACM-backed switch datasource from
 * the client info, exposes six switch commands through the transport service, and subscribes to
 * persistence events. On the first event that finds a Spring class loader, an event also loads a
 * system log switch into that loader. Each event then routes the application's persisted switches,
 * either through per-namespace keys or the single-key config, before AcmManager applies them and
 * registers the change listener. The constructor and doStart both read SKIP_SWITCH, so when it is
 * true no collaborators are fetched and nothing starts. Failures at each stage are logged and not
 * rethrown.
 */
package com.taobao.csp.ahas.switchagent;

import com.alibaba.csp.sentinel.log.RecordLog;
import com.taobao.csp.ahas.middleware.logger.Logger;
import com.taobao.csp.ahas.sentinel.agent.SentinelAgentGlobalContext;
import com.taobao.csp.ahas.sentinel.api.SwitchService;
import com.taobao.csp.ahas.service.api.client.ClientInfoService;
import com.taobao.csp.ahas.service.api.service.AbstractService;
import com.taobao.csp.ahas.service.api.transport.TransportService;
import com.taobao.csp.ahas.service.bridge.annotation.Order;
import com.taobao.csp.ahas.service.bridge.logger.LoggerInit;
import com.taobao.csp.ahas.service.bridge.util.EmbeddedJarUtil;
import com.taobao.csp.ahas.service.component.AgwComponentManager;
import com.taobao.csp.ahas.switchagent.handler.AhasRequestHandler;
import com.taobao.csp.ahas.transport.api.ServiceConstants;
import com.taobao.csp.switchcenter.acm.AcmManager;
import com.taobao.csp.switchcenter.agent.SwitchObserverManager;
import com.taobao.csp.switchcenter.agent.SwitchPersistenceObserver;
import com.taobao.csp.switchcenter.command.CommandHandler;
import com.taobao.csp.switchcenter.command.handler.AppCommondHandler;
import com.taobao.csp.switchcenter.command.handler.GetCommandHandler;
import com.taobao.csp.switchcenter.command.handler.ListCommandHandler;
import com.taobao.csp.switchcenter.command.handler.SetCommandHandler;
import com.taobao.csp.switchcenter.command.handler.VersionCommandHandler;
import com.taobao.csp.switchcenter.command.handler.ViewCommandHandler;
import com.taobao.csp.switchcenter.core.SwitchManager;
import com.taobao.csp.switchcenter.datasource.SwitchAcmDatasourceService;
import com.taobao.csp.switchcenter.presistence.PersistenceManager;
import com.taobao.csp.switchcenter.presistence.PersistenceRouter;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Set;

@Order(101)
public class DefaultSwitchService extends AbstractService implements SwitchService {
    private static final Logger LOGGER = LoggerInit.LOGGER;

    /**
     * True when the property is absent or equals "false"; only another value, such as "true", lets
     * the service start.
     */
    public static final boolean SKIP_SWITCH = "false".equals(System.getProperty("ahas.switch.agent.plugin.group.enabled", "false"));
    /**
     * Shared by every instance and cleared after the first class-loader injection attempt, whether
     * it succeeded or not, so the jar is added at most once while the flag holds.
     */
    private static volatile boolean isFirstInit = true;
    private TransportService transportService;
    private ClientInfoService clientInfoService;

    public DefaultSwitchService() {
        super("switch");
        if (SKIP_SWITCH) {
            return;
        }
        // Collaborators are fetched only when not skipping; doStart dereferences them, and it
        // checks the same flag first, so it never sees them null.
        this.clientInfoService = AgwComponentManager.getAgwComponent().getClientInfoService();
        this.transportService = AgwComponentManager.getAgwComponent().getTransportService();
    }

    @Override
    protected void doStart() throws Exception {
        if (SKIP_SWITCH) {
            return;
        }
        RecordLog.info("[DefaultSwitchService] AHAS gateway host: " + clientInfoService.getGatewayHost()
                + ", port:" + clientInfoService.getGatewayPort(), new Object[0]);
        try {
            SwitchAcmDatasourceService switchAcmDataSourceService = new SwitchAcmDatasourceService();
            // Runs before the handlers and the observer are registered; if it throws, the outer
            // catch logs the failure and neither is registered.
            switchAcmDataSourceService.init(
                    clientInfoService.getAcmEndpoint(),
                    clientInfoService.getUserId(),
                    clientInfoService.getAppName(),
                    clientInfoService.getNamespace(),
                    clientInfoService.getTid());
            registerSwitchCommandHandler();
            SwitchObserverManager.addSwitchPersistenceObserver(new SwitchPersistenceObserver() {
                @Override
                public void onSwitchPersistenceChanged(String appName, Class<?>[] noDupClassesArray) {
                    try {
                        ClassLoader classLoader = SentinelAgentGlobalContext.getSpringClassLoader();
                        // The injection needs a Spring class loader. Events that arrive while the
                        // loader is still null skip this block and leave the flag set, so a later
                        // event retries.
                        if (isFirstInit && classLoader != null) {
                            try {
                                Method addURLMethod = URLClassLoader.class.getDeclaredMethod("addURL", new Class[]{URL.class});
                                addURLMethod.setAccessible(true);
                                // Adds the embedded ahas-switch-core jar from the agent's libs
                                // folder to the Spring loader through the protected
                                // URLClassLoader.addURL, so the class loaded next resolves in that
                                // loader. A loader of another type makes invoke throw, and that
                                // failure is logged.
                                addURLMethod.invoke(classLoader, new URL("file:" + EmbeddedJarUtil.getJarFileInAgent("ahas-switch-core", "libs")));
                                SwitchManager.init(new Class<?>[]{classLoader.loadClass("com.taobao.csp.switchcenter.system.log.SystemLogSwitch")});
                            } catch (Throwable e) {
                                LOGGER.warn("[DefaultSwitchService] failed to register SystemLogSwitch with exception:{} {} {}", new Object[]{e, e.getMessage(), e.getCause()});
                            }
                            isFirstInit = false;
                        }
                        // Routing is initialized per application before multiDiamondRouter is
                        // asked. When that routing is off, namespaceKeys stays null and AcmManager
                        // applies every matching key from the single config.
                        PersistenceRouter.init(appName);
                        Set<String> namespaceKeys = null;
                        if (PersistenceRouter.multiDiamondRouter(appName)) {
                            namespaceKeys = PersistenceManager.init(appName, noDupClassesArray);
                        }
                        AcmManager.initPersistenceSwitch(appName, namespaceKeys, noDupClassesArray);
                    } catch (Throwable e) {
                        // Also catches the SwitchCenterError that AcmManager throws for invalid
                        // persisted values, so one bad application does not stop later events.
                        LOGGER.warn("[DefaultSwitchService] failed to register spring properties with exception: {} {}", e.getMessage(), new Object[]{e.getCause()});
                    }

                }
            });
        } catch (Throwable throwable) {
            LOGGER.warn("[DefaultSwitchService] failed to persist spring properties with exception: {} {} {}", new Object[]{throwable, throwable.getMessage(), throwable.getCause()});
        }
    }

    private void registerSwitchCommandHandler() {
        try {
            // All registrations share one try, so if one throws, the remaining ones are skipped
            // and only a warning is logged. Each command handler is wrapped in AhasRequestHandler
            // to serve it over the transport; the last one is registered under the literal name
            // "switch.app".
            transportService.registerHandler(ServiceConstants.Switch.GET_SWITCH.getHandlerName(), new AhasRequestHandler<>((CommandHandler) new GetCommandHandler()));
            transportService.registerHandler(ServiceConstants.Switch.SET_SWITCH.getHandlerName(), new AhasRequestHandler<>((CommandHandler) new SetCommandHandler()));
            transportService.registerHandler(ServiceConstants.Switch.LIST_SWITCH.getHandlerName(), new AhasRequestHandler<>((CommandHandler) new ListCommandHandler()));
            transportService.registerHandler(ServiceConstants.Switch.VIEW_SWITCH.getHandlerName(), new AhasRequestHandler<>((CommandHandler) new ViewCommandHandler()));
            transportService.registerHandler(ServiceConstants.Switch.VERSION_SWITCH.getHandlerName(), new AhasRequestHandler<>((CommandHandler) new VersionCommandHandler()));
            transportService.registerHandler("switch.app", new AhasRequestHandler<>((CommandHandler) new AppCommondHandler()));
        } catch (Throwable e) {
            LOGGER.warn("[DefaultSwitchService] failed to register switch handlers with exception: {} , {}", e.getMessage(), new Object[]{e.getCause()});
        }
    }

    @Override
    protected void doRestart() throws Exception {
    }

    @Override
    protected void doPause() throws Exception {
    }

    @Override
    protected void doDestroy() {
    }
}
