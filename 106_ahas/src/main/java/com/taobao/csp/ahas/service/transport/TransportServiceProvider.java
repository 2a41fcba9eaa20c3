/*
 * Guice provider that hands out the TransportService obtained from SpiBeanFactory on each get
 * call.
 */
package com.taobao.csp.ahas.service.transport;

import com.google.inject.Provider;
import com.taobao.csp.ahas.service.api.transport.TransportService;
import com.taobao.csp.ahas.service.api.util.SpiBeanFactory;

public class TransportServiceProvider implements Provider<TransportService> {
    @Override
    public TransportService get() {
        return SpiBeanFactory.getInstance(TransportService.class);
    }
}
