/*
 * Defines an RPC server that runs as a task and is destroyed as a Spring bean; destroy declares no
 * checked exception.
 */
package com.alibaba.csp.sentinel.sidecar.app;

import org.springframework.beans.factory.DisposableBean;

public interface SentinelRpcServer extends Runnable, DisposableBean {

    @Override void destroy();

}
