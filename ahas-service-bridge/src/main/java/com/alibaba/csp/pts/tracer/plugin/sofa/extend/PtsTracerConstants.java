package com.alibaba.csp.pts.tracer.plugin.sofa.extend;

import java.nio.charset.Charset;

/**
 * Header names, baggage keys and span tags of the pts tracer.
 */
public final class PtsTracerConstants {

    public static final Charset DEFAULT_CHARSET = Charset.forName("UTF-8");

    /** Every tracing header starts with this prefix (compared ignoring case). */
    public static final String HEADER_PREFIX = "X-PTS-";
    public static final String TRACE_ID_HEADER = "X-PTS-TraceId";
    public static final String SPAN_ID_HEADER = "X-PTS-SpanId";
    public static final String SAMPLED_HEADER = "X-PTS-Sampled";
    public static final String TEST_HEADER = "X-PTS-Test";
    public static final String APP_HEADER = "X-PTS-App";
    /** The single header of the PTS_HEADER_JSON format. */
    public static final String SPAN_CONTEXT_JSON_HEADER = "X-PTS-SPAN-CONTEXT-JSON";

    /** System baggage key of the load-test marker. */
    public static final String TEST_BAGGAGE_KEY = "pts.test";

    public static final String TAG_SPAN_KIND = "span.kind";
    public static final String TAG_CREATOR = "span.creator";
    public static final String TAG_POINTCUT = "span.pointcut";
    public static final String TAG_RPC_TYPE = "rpc.type";
    public static final String TAG_RPC_API = "rpc.api";
    public static final String TAG_RPC_ENDPOINT = "rpc.endpoint";
    public static final String TAG_RPC_PARAM = "rpc.param";
    public static final String TAG_RPC_BODY = "rpc.body";
    public static final String TAG_RESULT_CODE = "rpc.result.code";
    public static final String TAG_ERROR_MESSAGE = "rpc.error.message";
    public static final String TAG_CLIENT_APP = "client.app";
    public static final String TAG_CLIENT_IP = "client.ip";

    private PtsTracerConstants() {
    }
}
