/*
 * Connects each product to the gateway, then runs one poller thread that long-polls for commands.
 * Each command goes to a cached thread pool, which runs the handler registered under its name and
 * posts the outcome back. Outgoing invocations use the HTTP client synchronously. destroy stops
 * the poller, shuts the pool down and forgets all handlers; a later init starts a fresh poller.
 */
package com.taobao.csp.ahas.service.component;

import com.taobao.csp.ahas.gw.utils.thread.NamedThreadFactory;
import com.taobao.csp.ahas.middleware.logger.Logger;
import com.taobao.csp.ahas.service.api.client.ClientInfoService;
import com.taobao.csp.ahas.service.api.transport.TransportService;
import com.taobao.csp.ahas.service.bridge.logger.LoggerInit;
import com.taobao.csp.ahas.service.exception.AhasClientException;
import com.taobao.csp.ahas.transport.api.AgwRequestHandler;
import com.taobao.csp.ahas.transport.api.AgwRequestUri;
import com.taobao.csp.ahas.transport.api.Request;
import com.taobao.csp.ahas.transport.api.Response;
import com.taobao.csp.third.com.alibaba.fastjson.JSON;
import com.taobao.csp.third.com.alibaba.fastjson.JSONArray;
import com.taobao.csp.third.com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Transport over HTTP to the gateway.
 * <ul>
 * <li>agent to gateway: {@code POST /agw/invoke/<server>/<handler>} with the request's parameters;</li>
 * <li>gateway to agent: the agent holds {@code POST /agw/poll} open (the gateway answers within the
 * {@code wait} it is given) and gets {@code [{"id":..,"handler":..,"params":{..}}]}; each command
 * goes to the handler registered under its name, and its answer back by
 * {@code POST /agw/answer} (id, success, data, error).</li>
 * </ul>
 */
class AgwTransportService implements TransportService {

    private static final Logger LOGGER = LoggerInit.LOGGER;

    /**
     * This is the wait sent to the gateway. It is also added to the read timeout, so the held
     * request outlives it.
     */
    private static final int POLL_WAIT_MS = 5000;

    private static final long RETRY_DELAY_MS = 1000;

    private final AgwHttpClient httpClient;

    /**
     * Keyed by handler name, so registering the same name again replaces the earlier handler. The
     * concurrent map lets pool threads read it while registrations continue.
     */
    private final Map<String, AgwRequestHandler> handlers = new ConcurrentHashMap<String, AgwRequestHandler>();

    /**
     * Set by startPolling and cleared by destroy. It is volatile so the poller thread sees the
     * change on its next round.
     */
    private volatile boolean polling;

    /**
     * Marks the live poller. A thread that no longer finds itself here stops, which retires an old
     * poller after destroy and restart.
     */
    private volatile Thread poller;

    private ExecutorService handlerPool;

    AgwTransportService(AgwHttpClient httpClient) {
        this.httpClient = httpClient;
    }

    /**
     * Connects each product ({@code POST /agw/connect}; the gateway answers the product's agent id),
     * then starts taking commands.
     */
    @Override
    public void init(ClientInfoService clientInfoService, AgwProductCode... productCodes) throws AhasClientException {
        // Products connect in the given order. The first failure throws, leaving later products
        // unconnected and polling unstarted; aids already stored stay set.
        for (AgwProductCode productCode : productCodes) {
            Request request = new Request(true)
                .addParam("product", productCode.name())
                .addParam("version", clientInfoService.getVersion(productCode));
            JSONObject answer;
            try {
                answer = httpClient.post("/agw/connect", request, 0);
            } catch (Exception e) {
                throw new AhasClientException("connect " + productCode + " to gateway failed: " + e);
            }
            if (answer == null || !answer.getBooleanValue("success")) {
                throw new AhasClientException("gateway refused " + productCode + ": "
                    + (answer == null ? "empty answer" : answer.getString("error")));
            }
            // The answer's data is the product's agent id, stored on the given identity service.
            clientInfoService.setAid(productCode, answer.getString("data"));
            LOGGER.info("AGW", "{} connected to gateway, aid: {}", productCode, answer.getString("data"));
        }
        startPolling();
    }

    @Override
    public void registerHandler(String handlerName, AgwRequestHandler handler) {
        handlers.put(handlerName, handler);
    }

    @Override
    public <R> Response<R> invoke(AgwRequestUri uri, Request request, Class<?> responseClass) {
        return httpClient.call("/agw/invoke/" + uri.getServerName() + "/" + uri.getHandlerName(), request,
            responseClass);
    }

    @Override
    public synchronized void destroy() {
        // Cleared first, so both the poller's loop and its error path see the stop once the
        // interrupt wakes the thread.
        polling = false;
        if (poller != null) {
            poller.interrupt();
            poller = null;
        }
        if (handlerPool != null) {
            // shutdownNow interrupts running handlers and drops commands that have not started
            // yet.
            handlerPool.shutdownNow();
            handlerPool = null;
        }
        handlers.clear();
    }

    private synchronized void startPolling() {
        // A second init while polling only connects the products again; it starts no second
        // poller.
        if (polling) {
            return;
        }
        polling = true;
        // The pool is handed to the poller directly rather than read from the field, so each
        // poller keeps its own pool even after destroy nulls the field.
        final ExecutorService pool = Executors.newCachedThreadPool(new NamedThreadFactory("ahas-agw-command-handler"));
        handlerPool = pool;
        poller = new NamedThreadFactory("ahas-agw-command-poller").newThread(new Runnable() {
            @Override
            public void run() {
                pollCommands(pool);
            }
        });
        poller.start();
    }

    /**
     * Runs until destroyed; a poller left over from before a destroy ends at its next round.
     */
    private void pollCommands(ExecutorService pool) {
        while (polling && poller == Thread.currentThread()) {
            try {
                JSONObject answer = httpClient.post("/agw/poll",
                    new Request(true).addParam("wait", String.valueOf(POLL_WAIT_MS)), POLL_WAIT_MS);
                JSONArray commands = answer == null ? null : answer.getJSONArray("data");
                // An answer without a data array just starts the next poll at once.
                if (commands == null) {
                    continue;
                }
                for (int i = 0; i < commands.size(); i++) {
                    final JSONObject command = commands.getJSONObject(i);
                    // Each command runs on its own pool thread, so a slow handler delays neither
                    // polling nor other commands.
                    pool.execute(new Runnable() {
                        @Override
                        public void run() {
                            answer(command);
                        }
                    });
                }
            } catch (Exception e) {
                // An error caused by destroy, such as the interrupt, ends the thread quietly
                // instead of logging and retrying.
                if (!polling || poller != Thread.currentThread()) {
                    return;
                }
                LOGGER.warn("AGW", "Poll commands from gateway failed: {}", e.toString());
                try {
                    Thread.sleep(RETRY_DELAY_MS);
                } catch (InterruptedException ie) {
                    return;
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void answer(JSONObject command) {
        String id = command.getString("id");
        String name = command.getString("handler");
        Request request = new Request(false);
        JSONObject params = command.getJSONObject("params");
        if (params != null) {
            for (String key : params.keySet()) {
                request.addParam(key, params.getString(key));
            }
        }
        // Reply examples: a String result ok becomes data=ok, a map becomes its JSON text, and a
        // null result sends success with no data.
        Request reply = new Request(true).addParam("id", id);
        AgwRequestHandler handler = handlers.get(name);
        if (handler == null) {
            reply.addParam("success", "false").addParam("error", "no handler named " + name);
        } else {
            try {
                Object result = handler.handle(request);
                reply.addParam("success", "true");
                if (result != null) {
                    reply.addParam("data", result instanceof String ? (String)result : JSON.toJSONString(result));
                }
            } catch (Throwable e) {
                reply.addParam("success", "false").addParam("error", e.toString());
            }
        }
        try {
            httpClient.post("/agw/answer", reply, 0);
        } catch (Exception e) {
            // A lost answer is only logged; the command is not run again.
            LOGGER.warn("AGW", "Send answer of command {} ({}) failed: {}", id, name, e.toString());
        }
    }
}
