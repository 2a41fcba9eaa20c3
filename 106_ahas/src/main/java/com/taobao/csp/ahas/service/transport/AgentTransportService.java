/*
 * Transport service that forwards every call to the transport service of the AgwComponent fetched
 * at construction. Starting initialises that transport for the SWITCH and SENTINEL product codes,
 * each skipped when its ApplicationContext flag is set; destroying tears the transport down.
 * Registering handlers and invoking requests pass straight through, so handlers registered here
 * land on the component's transport. Restart and pause do nothing.
 */
package com.taobao.csp.ahas.service.transport;

import com.taobao.csp.ahas.middleware.logger.Logger;
import com.taobao.csp.ahas.service.api.client.ClientInfoService;
import com.taobao.csp.ahas.service.api.service.AbstractService;
import com.taobao.csp.ahas.service.api.service.OrderConstants;
import com.taobao.csp.ahas.service.api.transport.TransportService;
import com.taobao.csp.ahas.service.bridge.annotation.Order;
import com.taobao.csp.ahas.service.bridge.logger.LoggerInit;
import com.taobao.csp.ahas.service.component.AgwComponent;
import com.taobao.csp.ahas.service.component.AgwComponentManager;
import com.taobao.csp.ahas.service.component.AgwProductCode;
import com.taobao.csp.ahas.service.context.ApplicationContext;
import com.taobao.csp.ahas.service.exception.AhasClientException;
import com.taobao.csp.ahas.transport.api.AgwRequestHandler;
import com.taobao.csp.ahas.transport.api.AgwRequestUri;
import com.taobao.csp.ahas.transport.api.Request;
import com.taobao.csp.ahas.transport.api.Response;

@Order(OrderConstants.TRANSPORT_SERVICE)
public class AgentTransportService extends AbstractService implements TransportService {

    private AgwComponent agwComponent;

    public AgentTransportService() {
        super("AgentTransportService");
        // The component is fetched once here, so every later call goes through this same
        // component.
        agwComponent = AgwComponentManager.getAgwComponent();
    }

    @Override
    protected void doStart() throws Exception {
        if(!ApplicationContext.SKIP_SWITCH){
            // The two product codes are initialised in separate calls, SWITCH first; an
            // AhasClientException from the first stops the second, since doStart propagates it.
            this.init(agwComponent.getClientInfoService(), AgwProductCode.SWITCH);
        }
        if(!ApplicationContext.SKIP_SENTINEL){
            this.init(agwComponent.getClientInfoService(), AgwProductCode.SENTINEL);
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
        agwComponent.getTransportService().destroy();
    }

    @Override
    public void init(ClientInfoService clientInfoService, AgwProductCode... productCodes) throws AhasClientException {
        agwComponent.getTransportService().init(clientInfoService, productCodes);
    }

    @Override
    public void registerHandler(String code, AgwRequestHandler handler) {
        agwComponent.getTransportService().registerHandler(code, handler);
    }

    private static final Logger LOGGER = LoggerInit.LOGGER;

    @Override
    public <R> Response<R> invoke(AgwRequestUri uri, Request request, Class<?> responseClass) {
        return agwComponent.getTransportService().invoke(uri, request, responseClass);
    }
}
