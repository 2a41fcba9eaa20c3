/*
 * Spring service that creates a new, independent session on each call.
 */
package com.alibaba.csp.sentinel.sidecar.app;

import org.springframework.stereotype.Service;

@Service
public class SentinelRpcSessionFactory {

    public SentinelRpcSession getSession() {
        return new SentinelRpcSession();
    }

}
