package com.alibaba.csp.sentinel.adapter.grpc.client;

/**
 * The client interceptor the agent adds to gRPC channels, under the name its enhancer loads: the
 * open-source Sentinel one, carried in this plugin's jar (resource = full method name, outbound; a
 * blocked call fails with UNAVAILABLE).
 */
public class SentinelGrpcClientInterceptor extends com.alibaba.csp.sentinel.adapter.grpc.SentinelGrpcClientInterceptor {
}
