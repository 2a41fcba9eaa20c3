package com.taobao.csp.ahas.service.api.heartbeat;

import com.taobao.csp.ahas.service.api.struct.Chain;

/**
 * 心跳过滤器抽象链路
 *
 */
public abstract class HeartbeatFilterChain extends Chain<HeartbeatFilter> implements HeartbeatFilter {
}
