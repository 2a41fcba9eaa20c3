package com.taobao.csp.ahas.service.api.transport;

import com.taobao.csp.ahas.service.api.client.ClientInfoService;
import com.taobao.csp.ahas.service.component.AgwProductCode;
import com.taobao.csp.ahas.service.exception.AhasClientException;
import com.taobao.csp.ahas.transport.api.AgwRequestHandler;
import com.taobao.csp.ahas.transport.api.AgwRequestUri;
import com.taobao.csp.ahas.transport.api.Request;
import com.taobao.csp.ahas.transport.api.Response;

/**
 * Two-way channel between the agent and the gateway.
 */
public interface TransportService {

    /**
     * Connects the products to the gateway.
     *
     * @throws AhasClientException if the gateway refuses or cannot be reached
     */
    void init(ClientInfoService clientInfoService, AgwProductCode... productCodes) throws AhasClientException;

    /**
     * Makes the handler answer the gateway's commands of that name.
     */
    void registerHandler(String handlerName, AgwRequestHandler handler);

    /**
     * Calls a handler of a gateway server.
     *
     * @param responseClass type of the answer's data
     * @return the answer; transport errors come back as a failed response
     */
    <R> Response<R> invoke(AgwRequestUri uri, Request request, Class<?> responseClass);

    void destroy();
}
