/*
 * Holds one numeric code for each kind of call a span can describe: client and server sides,
 * producers and consumers, plain Java methods and mocks. PtsSofaTracer.setRpcApi stores the chosen
 * code on a span as a numeric tag, where getTagInt can read it back.
 */
package com.alibaba.csp.pts.model.constants;

/**
 * Kinds of remote call a span describes. Boxed, because callers compare them with
 * {@code RpcTypes.X.equals(rpcType)} and also pass them where an int is expected.
 */
public final class RpcTypes {

    /**
     * The codes run from 1 to 21 with no gaps, and each must stay distinct, since equals compares
     * values. Autoboxing caches such small values, but comparisons should still use equals, as the
     * class comment says.
     */
    public static final Integer HTTP_CLIENT = 1;
    public static final Integer HTTP_SERVER = 2;
    public static final Integer DUBBO_CONSUMER = 3;
    public static final Integer DUBBO_PROVIDER = 4;
    public static final Integer FEIGN_CLIENT = 5;
    public static final Integer JDBC_CLIENT = 6;
    public static final Integer JEDIS_CLIENT = 7;
    public static final Integer LETTUCE_CLIENT = 8;
    public static final Integer REDISSON_CLIENT = 9;
    public static final Integer MONGODB_CLIENT = 10;
    public static final Integer ELASTIC_SEARCH_CLIENT = 11;
    public static final Integer SOLR_CLIENT = 12;
    public static final Integer TABLESTORE_CLIENT = 13;
    public static final Integer KAFKA_PRODUCER = 14;
    public static final Integer KAFKA_CONSUMER = 15;
    public static final Integer RABBIT_PRODUCER = 16;
    public static final Integer RABBIT_CONSUMER = 17;
    public static final Integer ROCKET_MQ_PRODUCER = 18;
    public static final Integer ROCKET_MQ_CONSUMER = 19;
    public static final Integer JAVA_METHOD = 20;
    public static final Integer MOCK_CLIENT = 21;

    private RpcTypes() {
    }
}
