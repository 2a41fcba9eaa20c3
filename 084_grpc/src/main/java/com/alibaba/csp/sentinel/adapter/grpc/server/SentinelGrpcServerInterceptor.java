package com.alibaba.csp.sentinel.adapter.grpc.server;

/**
 * The server interceptor the agent adds to gRPC servers, under the name its enhancer loads: the
 * open-source Sentinel one, carried in this plugin's jar (resource = full method name, inbound; a
 * blocked call is closed with UNAVAILABLE).
 */
public class SentinelGrpcServerInterceptor extends com.alibaba.csp.sentinel.adapter.grpc.SentinelGrpcServerInterceptor {
}
