package com.taobao.csp.ahas.service.heartbeat;

import com.taobao.csp.ahas.service.component.AgwComponent;
import com.taobao.csp.ahas.service.component.AgwProductCode;
import com.taobao.csp.ahas.transport.api.Response;

/**
 * Tells the gateway that a product of this agent is alive.
 */
public interface HeartbeatService {

    void init(AgwComponent agwComponent);

    Response<String> sendHeartbeat(AgwProductCode productCode);
}
