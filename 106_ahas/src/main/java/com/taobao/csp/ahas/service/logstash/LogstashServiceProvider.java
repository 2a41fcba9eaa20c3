/*
 * Guice Provider whose get() delegates each call to SpiBeanFactory.getInstance for
 * LogstashService.
 */
package com.taobao.csp.ahas.service.logstash;

import com.google.inject.Provider;
import com.taobao.csp.ahas.service.api.logstash.LogstashService;
import com.taobao.csp.ahas.service.api.util.SpiBeanFactory;

public class LogstashServiceProvider implements Provider<LogstashService> {
    @Override
    public LogstashService get() {
        return SpiBeanFactory.getInstance(LogstashService.class);
    }
}
