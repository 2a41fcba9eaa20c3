package com.alibaba.csp.sentinel.sidecar.app.filters;

/**
 * Api match cache
 *
 * @Description API match cache
 */
public class ApiMatcherCache {

    /**
     * Match cache maximum size
     */
    public static final long API_MATCHER_CACHE_SIZE = 10000;

    /**
     * Match  cache write expired time unit
     */
    public static final java.util.concurrent.TimeUnit API_MATCHER_CACHE_WRITE_EXPIRE_UNIT =
            java.util.concurrent.TimeUnit.MINUTES;

    /**
     * Match cache  write read interval time unit
     */
    public static final java.util.concurrent.TimeUnit API_MATCHER_CACHE_WRITE_READ_UNIT =
            java.util.concurrent.TimeUnit.MINUTES;

    /**
     * Match cache write expire timeout
     */
    public static final long API_MATCHER_CACHE_WRITE_EXPIRE_TIME = 1;

    /**
     * Match cache cache write read interval timeout
     */
    public static final long API_MATCHER_CACHE_WRITE_READ_TIME = 1;

}
