/*
 * Guice provider that returns whatever SpiBeanFactory yields for HeartbeatService on each get
 * call.
 */
package com.taobao.csp.ahas.service.heartbeat;

import com.google.inject.Provider;
import com.taobao.csp.ahas.service.api.util.SpiBeanFactory;

public class HeartbeatServiceProvider implements Provider<HeartbeatService> {

    @Override
    public HeartbeatService get() {
        return SpiBeanFactory.getInstance(HeartbeatService.class);
    }
}
