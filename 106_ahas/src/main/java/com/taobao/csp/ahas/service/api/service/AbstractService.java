/*
 * Gives PtsService implementations a guarded lifecycle: start, pause, restart and destroy each
 * check the current state under one lock, run the subclass hook, then record the new state. The
 * allowed moves are CREATED to RUNNING, RUNNING to PAUSED, PAUSED through RESTARTING back to
 * RUNNING, and any state except EXITED to EXITED. A call from any other state only logs a warning
 * and returns.
 */
package com.taobao.csp.ahas.service.api.service;

import com.taobao.csp.ahas.middleware.logger.Logger;
import com.taobao.csp.ahas.service.bridge.logger.LoggerInit;
import com.taobao.csp.ahas.service.bridge.service.PtsService;
import com.taobao.csp.ahas.service.bridge.service.ServiceState;

/**
 * Base implementation of a service with a guarded state lifecycle.
 *
 */
public abstract class AbstractService implements PtsService {

    private final static Logger LOGGER = LoggerInit.LOGGER;

    protected final String name;
    /**
     * Volatile so isEnabled and getState can read it without taking stateLock.
     */
    protected volatile ServiceState state;

    /**
     * Serializes every transition, so two threads cannot both pass the same state check and run a
     * hook twice.
     */
    private final Object stateLock = new Object();

    public AbstractService(String name) {
        super();
        this.name = name;
        this.state = ServiceState.CREATED;
    }

    /**
     * Start the service
     *
     * @throws Exception
     */
    @Override
    public void start() throws Exception {
        synchronized (stateLock) {
            if (state != ServiceState.CREATED) {
                LOGGER.warn("{} service state is illegal, cannot invoke start. state: {}", name, state.name());
                return;
            }
            // If doStart throws, state stays CREATED and start may be called again.
            doStart();
            state = ServiceState.RUNNING;
        }
    }

    /**
     * Start the service
     *
     * @throws Exception
     */
    protected abstract void doStart() throws Exception;

    /**
     * restart the service
     *
     * @throws Exception
     */
    @Override
    public void restart() throws Exception {
        synchronized (stateLock) {
            if (state != ServiceState.PAUSED) {
                LOGGER.warn("{} service state is illegal, cannot invoke restart. state: {}", name, state.name());
                return;
            }
            state = ServiceState.RESTARTING;
            // If doRestart throws, state stays RESTARTING, so later restart and pause calls are
            // refused until destroy.
            doRestart();
            state = ServiceState.RUNNING;
        }
    }

    /**
     * Restart service
     *
     * @throws Exception
     */
    protected abstract void doRestart() throws Exception;

    /**
     * pause the service
     *
     * @throws Exception
     */
    @Override
    public void pause() throws Exception {
        synchronized (stateLock) {
            if (state != ServiceState.RUNNING) {
                LOGGER.warn("{} service state is illegal, cannot invoke pause. state: {}", name, state.name());
                return;
            }
            doPause();
            state = ServiceState.PAUSED;
        }
    }

    /**
     * Pause service
     *
     * @throws Exception
     */
    protected abstract void doPause() throws Exception;

    /**
     * kill the service
     */
    @Override
    public void destroy() {
        synchronized (stateLock) {
            // Every other state is accepted, including CREATED and RESTARTING, so a service that
            // was never started still gets doDestroy.
            if (state == ServiceState.EXITED) {
                LOGGER.warn("{} service already destroyed.", name);
                return;
            }
            doDestroy();
            state = ServiceState.EXITED;
        }
    }

    /**
     * Destroy service
     */
    protected abstract void doDestroy();

    /**
     * Return is enabled
     *
     * @return true,running <br>
     * false paused etc
     */
    @Override
    public boolean isEnabled() {
        // Only RUNNING counts as enabled; a paused or restarting service reports false.
        return ServiceState.RUNNING.equals(state);
    }

    /**
     * Get service running state
     */
    public ServiceState getState() {
        return state;
    }

    /**
     * Get service name.
     */
    @Override
    public String getName() {
        return name;
    }
}
