/*
 * Guice module that binds the client info, heartbeat, transport and logstash service interfaces to
 * provider classes. The client info and heartbeat providers look up their implementations through
 * SpiBeanFactory.
 */
package com.taobao.csp.ahas.service.ioc;

import com.google.inject.AbstractModule;
import com.taobao.csp.ahas.service.api.client.ClientInfoService;
import com.taobao.csp.ahas.service.api.logstash.LogstashService;
import com.taobao.csp.ahas.service.api.transport.TransportService;
import com.taobao.csp.ahas.service.client.ClientInfoServiceProvider;
import com.taobao.csp.ahas.service.heartbeat.HeartbeatService;
import com.taobao.csp.ahas.service.heartbeat.HeartbeatServiceProvider;
import com.taobao.csp.ahas.service.logstash.LogstashServiceProvider;
import com.taobao.csp.ahas.service.transport.TransportServiceProvider;

public class ServiceModule extends AbstractModule {

    @Override
    protected void configure() {
        //client-info
         bind(ClientInfoService.class).toProvider(ClientInfoServiceProvider.class);
        // health check
         bind(HeartbeatService.class).toProvider(HeartbeatServiceProvider.class);
         // transport
         bind(TransportService.class).toProvider(TransportServiceProvider.class);
         // logstash
         bind(LogstashService.class).toProvider(LogstashServiceProvider.class);

    }
}
