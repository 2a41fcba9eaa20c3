/*
 * Probe services that append start and destroy events to one shared list. A start entry holds the
 * service name followed by the kinds of all calls the gateway stub had recorded by then, in order.
 */
package com.taobao.csp.ahas.service;

import com.taobao.csp.ahas.service.api.service.AbstractService;
import com.taobao.csp.ahas.service.bridge.annotation.Order;
import com.taobao.csp.ahas.service.bridge.exception.PanicException;
import com.taobao.csp.ahas.stub.agw.AgwGatewayStub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Services listed in the test's META-INF/services files. Each records its start, with the kinds of
 * calls the gateway had received by then, and its destroy.
 */
public class ProbeServices {

    /**
     * Copy-on-write, so service threads can append while another thread reads the list.
     */
    static final List<String> EVENTS = new CopyOnWriteArrayList<String>();

    /**
     * Must be set before any probe starts, because doStart reads it without a null check.
     */
    static volatile AgwGatewayStub gateway;

    public abstract static class Probe extends AbstractService {

        Probe(String name) {
            super(name);
        }

        @Override
        protected void doStart() throws Exception {
            List<String> kinds = new ArrayList<String>();
            // Collects the kind field of each record the stub returns for a null argument.
            for (Map<String, Object> record : gateway.received(null)) {
                kinds.add((String)record.get("kind"));
            }
            EVENTS.add("start " + name + " " + kinds);
        }

        @Override
        protected void doRestart() {
        }

        @Override
        protected void doPause() {
        }

        @Override
        protected void doDestroy() {
            EVENTS.add("destroy " + name);
        }
    }

    public static class CalmPts extends Probe {
        public CalmPts() {
            super("calm");
        }
    }

    public static class PanicPts extends Probe {
        public PanicPts() {
            super("panic");
        }

        @Override
        protected void doStart() throws Exception {
            // Records the start before throwing, so a panicking service still shows up as a start
            // event.
            super.doStart();
            // Boolean.getBoolean reads the system property probe.panic and is true only for the
            // text true, ignoring case.
            if (Boolean.getBoolean("probe.panic")) {
                throw new PanicException("cannot start");
            }
        }
    }

    @Order(2)
    public static class Early extends Probe {
        public Early() {
            super("early");
        }
    }

    @Order(12)
    public static class Late extends Probe {
        public Late() {
            super("late");
        }
    }
}
