/*
 * Exposes the current SkyWalking trace id as a Spring bean, wrapped in an Optional through the
 * TraceProvider interface.
 */
package cn.lorleto.fx.web.api.trace.impl;

import cn.lorleto.fx.web.api.trace.TraceProvider;

import java.util.Optional;

import org.apache.skywalking.apm.toolkit.trace.TraceContext;
import org.springframework.stereotype.Component;

/**
 * trace提供
 */
@Component
public class TraceProviderImpl implements TraceProvider {

    @Override
    public Optional<String> get() {
        // Optional.of throws NullPointerException if traceId() returns null, so an empty Optional
        // is never produced here.
        return Optional.of(TraceContext.traceId());
    }
}
