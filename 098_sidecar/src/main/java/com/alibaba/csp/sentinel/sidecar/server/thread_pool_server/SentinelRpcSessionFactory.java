/*
 * Holds one SentinelRpcSession per client transport between two steps: createOrGetSession makes or
 * returns it when the processor is built, and removeSession takes it out when the session
 * transport wraps the same client. Each client transport must go through create before remove, or
 * remove throws.
 */
package com.alibaba.csp.sentinel.sidecar.server.thread_pool_server;

import com.alibaba.csp.sentinel.sidecar.app.SentinelRpcSession;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.thrift.transport.TTransport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 用于缓存 {@link SentinelRpcSession} 对象，在请求处理和响应处理的transport中都用于对应。
 */
@Service
public class SentinelRpcSessionFactory {
    private static final Logger logger = LoggerFactory.getLogger(SentinelRpcSessionFactory.class);

    private ConcurrentHashMap<TTransport, SentinelRpcSession> sessionCache = new ConcurrentHashMap<>();

    public SentinelRpcSessionFactory() {}

    public SentinelRpcSession createOrGetSession(final TTransport client) {
        // Locking on the client makes the get-then-put atomic per transport, so two calls for one
        // client share one session, while different clients do not block each other.
        synchronized (client) {
            SentinelRpcSession session = this.sessionCache.get(client);
            if (session == null) {
                session = new SentinelRpcSession();
                this.sessionCache.put(client, session);
                logger.debug("create session, client={} session={}", client, session);
            } else {
                logger.debug("get cached session, client={} session={}", client, session);
            }

            return session;
        }
    }

    public SentinelRpcSession removeSession(final TTransport client) {
        synchronized (client) {
            SentinelRpcSession session = this.sessionCache.remove(client);
            // Removing a transport with no cached session, such as one removed twice, is logged
            // and thrown as IllegalStateException.
            if (session == null) {
                IllegalStateException ex = new IllegalStateException("rpc session not exists");
                logger.error("remove cached session error, session not exists. client={}", client, ex);
                throw ex;
            } else {
                logger.debug("remove cached session, client={} session={}", client, session);
            }

            return session;
        }
    }
}
