/*
 * Sends periodic heartbeats to the gateway for the sentinel and switch products, each on its own
 * single-thread scheduler. doStart first initializes the component's heartbeat service. It then
 * schedules a product's heartbeat only when that product's skip flag in ApplicationContext is
 * false. Each run goes through sendHeartbeat, which passes the call to the component's heartbeat
 * service and logs failures. doDestroy shuts down only the schedulers that doStart used.
 */
package com.taobao.csp.ahas.service.heartbeat;

import com.taobao.csp.ahas.gw.utils.thread.NamedThreadFactory;
import com.taobao.csp.ahas.middleware.logger.Logger;
import com.taobao.csp.ahas.service.api.service.AbstractService;
import com.taobao.csp.ahas.service.api.service.OrderConstants;
import com.taobao.csp.ahas.service.bridge.annotation.Order;
import com.taobao.csp.ahas.service.bridge.logger.LoggerInit;
import com.taobao.csp.ahas.service.component.AgwComponent;
import com.taobao.csp.ahas.service.component.AgwComponentManager;
import com.taobao.csp.ahas.service.component.AgwProductCode;
import com.taobao.csp.ahas.service.context.ApplicationContext;
import com.taobao.csp.ahas.transport.api.Response;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@Order(OrderConstants.HEARTBEAT_SERVICE)
public class AgentHeartbeatService extends AbstractService implements HeartbeatService {
    private static final Logger LOGGER = LoggerInit.LOGGER;
    /**
     * Fetched once in the constructor; init and sendHeartbeat both reach the gateway through its
     * heartbeat and client info services.
     */
    private final AgwComponent agwComponent;
    /**
     * 产品心跳发送线程池
     */
    private final ScheduledExecutorService sentinel_scheduler = Executors.newScheduledThreadPool(1,new NamedThreadFactory("ahas-sentinel-agent-heartbeat-sender"));
    /**
     * Each product has its own thread, so a slow sentinel send does not delay switch sends. Both
     * executors are created even when a product is skipped.
     */
    private final ScheduledExecutorService switch_scheduler = Executors.newScheduledThreadPool(1,new NamedThreadFactory("ahas-switch-agent-heartbeat-sender"));


    public AgentHeartbeatService() {
        super("AgentHeartbeatService");
        agwComponent = AgwComponentManager.getAgwComponent();
    }

    @Override
    protected void doStart() throws Exception {
        // Init runs before any scheduling, so the delegate is ready before the first send at the 3
        // second mark.
        init(agwComponent);
        if(!ApplicationContext.SKIP_SENTINEL) {
            // Exceptions are caught inside the task because scheduleAtFixedRate cancels all later
            // runs once a run throws. Sentinel sends start at 3 s and then run every 5 s: 3, 8, 13
            // and so on.
            sentinel_scheduler.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    try {
                        sendHeartbeat(AgwProductCode.SENTINEL);
                    } catch (Exception ex) {
                        LOGGER.warn("HB", "Heartbeat failed, err={}", ex.getClass().getName());
                    }
                }
            }, 3, 5, TimeUnit.SECONDS);
        }
        if(!ApplicationContext.SKIP_SWITCH) {
            // Switch sends start at 5 s, then run at 10 and 15, so they stay 2 seconds behind the
            // sentinel sends.
            switch_scheduler.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    try {
                        sendHeartbeat(AgwProductCode.SWITCH);
                    } catch (Exception ex) {
                        LOGGER.warn("HB", "Heartbeat failed, err={}", ex.getClass().getName());
                    }
                }
            }, 5, 5, TimeUnit.SECONDS);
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
        // shutdown lets a running send finish but stops further runs; the flags are the same
        // static values that doStart checked.
        if (!ApplicationContext.SKIP_SENTINEL) {
            sentinel_scheduler.shutdown();
        }
        if (!ApplicationContext.SKIP_SWITCH) {
            switch_scheduler.shutdown();
        }
    }

    /**
     * The argument is passed on, not the field; doStart passes the field itself, so both are the
     * same component there.
     */
    @Override
    public void init(AgwComponent agwComponent) {
        this.agwComponent.getHeartbeatService().init(agwComponent);

    }


    @Override
    public Response<String> sendHeartbeat(AgwProductCode productCode) {
        // The version is read only so that it appears in the failure log.
        String version = agwComponent.getClientInfoService().getVersion(productCode);
        Response<String> response = agwComponent.getHeartbeatService().sendHeartbeat(productCode);
        // A failed response is logged and not thrown, and the same response is returned on both
        // paths, so callers must check isSuccess themselves.
        if (!response.isSuccess()) {
            LOGGER.warn("HB", "Heartbeat failed, err={}, version={}", response.getError(), version);
            return response;
        }
        return response;
    }

}
