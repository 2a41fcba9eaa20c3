package com.taobao.csp.ahas.service.api.heartbeat;

import com.taobao.csp.ahas.service.bridge.exception.RemoteException;
import com.taobao.csp.ahas.transport.api.Request;

/**
 * ahas心跳过滤器
 *
 * @see HeartbeatFilterChain
 */
public interface HeartbeatFilter {

    /**
     * 该方法用于过滤心跳请求
     *
     * @throws RemoteException 过滤失败时抛出
     */
    void doFilter(Request request) throws RemoteException;

}
