/*
 * Runs the sentinelThriftServer bean and stops it, guarding against destroy arriving before run.
 */
package com.alibaba.csp.sentinel.sidecar.server.threaded_selector_server;

import com.alibaba.csp.sentinel.sidecar.app.SentinelRpcServer;

import org.apache.thrift.server.TServer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component("sentinelRpcServer")
public class SentinelThriftRpcServer implements SentinelRpcServer {

    @Autowired
    @Qualifier("sentinelThriftServer")
    private TServer server;

    private boolean stopped;
    private Object stopLock = new Object();

    @Override
    public void destroy() {
        synchronized (this.stopLock) {
            this.stopped = true;
            if (this.server != null) {
                this.server.stop();
            }
        }
    }

    @Override
    public void run() {
        synchronized (this.stopLock) {
            // If destroy came first, the server is dropped so run returns without serving.
            this.server = this.stopped ? null : this.server;
        }

        if ((this.server != null) && !this.stopped) {
            // serve blocks until stopped and runs outside the lock, so destroy can take the lock
            // and call stop meanwhile.
            this.server.serve();
        }
    }
}
